/*
 * Wraps one JCA provider, or the default provider list when none is named, and reports which hash,
 * signature and symmetric cipher algorithms are available. It also performs RSA encryption with a
 * certificate's public key, RSA decryption with a private key, chunked symmetric ciphering, and
 * certificate validation. The three algorithm lists are computed on first request and cached in
 * fields. The set methods only check a name against these lists or against MessageDigest, and
 * store nothing. gci returns an initialised Cipher to the caller, and ende drives whatever Cipher
 * the caller passes back. DER certificates are parsed through CryptoStore.parseCertificate.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.support.annotation.Keep;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Provider.Service;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class CryptoProvider 
{
	/**
	 * Stays null when create got no name; every lookup then uses the default provider list.
	 */
	Provider provider = null;
	
	/**
	 * These lists are filled on first use and never reset, so a provider installed afterwards is
	 * not reflected in them.
	 */
	String[] hashAlgorithms = null; 
	String[] signAlgorithms = null;
	String[] encryptAlgorithms = null;
	
	@Keep
	static public CryptoProvider create(String name) 
	{
		CryptoProvider cryptoProvider = new CryptoProvider();
		// A null or empty name keeps the default providers. An unknown name makes create return
		// null instead of an object.
		if(name != null && name.length() > 0 && !cryptoProvider.selectProvider(name))
		{
			cryptoProvider = null;
		}
		
		return cryptoProvider;
	}
	
	private boolean selectProvider(String name)
	{
		provider = Security.getProvider(name);
		return provider != null;
	}
	
	@Keep
	boolean setHashAlgorithm(String hashAlgorithm)
	{
		// Only checks that a digest with this name can be created; nothing is stored.
		if(hashAlgorithm == null || hashAlgorithm.length() == 0) return false;
		
		try
		{
			MessageDigest md;
			
			if(provider != null) md = MessageDigest.getInstance(hashAlgorithm, provider);
			else md = MessageDigest.getInstance(hashAlgorithm);
			
			return  md != null;
			
		}catch (NoSuchAlgorithmException e) {
			
			return false;
		}
	}
	
	@Keep
	public String getName()
	{
		return provider != null ? provider.getName() : "Default";
	}
	
	@Keep
	public String[] getHashAlgorithms()
	{
		if(hashAlgorithms == null)
		{
			if(provider != null)
			{
				List<String> algorithms = new ArrayList<String>();
				
				Set<Service> services = provider.getServices();
				for(Service service: services)
				{
					if(service.getType().compareToIgnoreCase("MessageDigest") == 0)
					{
						String algorithm = service.getAlgorithm();
						// Only names beginning with SHA are reported, and the match is
						// case-sensitive, so MD5 and similar digests are left out.
						if(algorithm.startsWith("SHA")) algorithms.add(algorithm);
					}
				}
				
				hashAlgorithms = new String[algorithms.size()];
				algorithms.toArray(hashAlgorithms);
											
			}else
			{
				Set<String> services = Security.getAlgorithms("MessageDigest");
				List<String> algorithms = new ArrayList<String>();
								
				for(String service: services)
				{
					if(service.startsWith("SHA")) algorithms.add(service);
				}
				
				hashAlgorithms = new String[algorithms.size()];
				algorithms.toArray(hashAlgorithms);
			}			
				
		}
				
		return hashAlgorithms;
	}
	
	@Keep
	public String[] getSignAlgorithms()
	{
		if(signAlgorithms == null)
		{
			// A single signature such as SHA256withRSA is enough to make the list just RSA. No
			// other key type is ever offered.
			boolean rsa = false;
			
			if(provider != null)
			{
				Set<Service> services = provider.getServices();
				for(Service service: services)
				{
					if(service.getType().compareToIgnoreCase("Signature") == 0)
					{
						String alg = service.getAlgorithm();
						if(alg.toUpperCase().contains("WITHRSA"))
						{    
						  rsa = true;
						  break;
						}
					}
				}
				
			}else
			{
				String[] services = Security.getAlgorithms("Signature").toArray(new String[]{});
				for (String service : services)
				{
				   String ServiceName = service.toUpperCase();
				   if(ServiceName.contains("WITHRSA")){    
					   rsa = true;
					   break;
				   }    
				}
			}			
			
			signAlgorithms = rsa == true ? new String[] { "RSA" } : new String[] {};
		}
				
		return signAlgorithms;
	}
	
	@Keep
	public boolean setSignAlgorithm(String signAlgorithm)
	{
		if(signAlgorithm == null || signAlgorithm.length() == 0) return false;
		
		String[] signAlgorithms = getSignAlgorithms();
		for (String signAlgorithmName : signAlgorithms)
		{
			if(signAlgorithm.compareToIgnoreCase(signAlgorithmName) == 0) return true;
		}
		
		return false;
	}
	
	/**
	 * Compares a cipher name, split on slashes, with a key algorithm and a mode, ignoring case.
	 * Missing parts count as matches, and a third part must be NoPadding. For example, AES matches
	 * every mode, AES/CBC/NoPadding matches AES with CBC, and AES/CBC/PKCS5Padding matches
	 * nothing. For ARC4 the mode is empty, so only a bare name or one with an empty mode part
	 * matches.
	 */
	static private boolean matchesAlgorithm(String[] algo, String key, String mode)
	{
		if(key.compareToIgnoreCase(algo[0]) != 0) return false;
		
		if(algo.length == 1) return true;
		
		if(mode.compareToIgnoreCase(algo[1]) != 0) return false;
		
		if(algo.length == 2) return true;
		
		return "NoPadding".compareToIgnoreCase(algo[2]) == 0;
	}
	
	@Keep
	public String[] getEncryptAlgorithms()
	{
		if(encryptAlgorithms == null)
		{
			// The set keeps each name once even when several provider entries map to it, which
			// leaves the order of the resulting array unspecified.
			Set<String> algorithms = new HashSet<String>();
			Set<String> ciphers = null;
			
			if(provider != null)
			{
				ciphers = new HashSet<String>();
				
				Set<Service> services = provider.getServices();
				for(Service service: services)
				{
					if(service.getType().compareToIgnoreCase("Cipher") == 0)
					{
						ciphers.add(service.getAlgorithm());
					}
				}
				
			}else
			{
				ciphers = Security.getAlgorithms("Cipher"); 
			}
			
			for (String fullName : ciphers)
			{
			    String[] algo = fullName.split("/");
			    if(matchesAlgorithm(algo, "DES", "CBC")) algorithms.add("DES/CBC"); 
			    if(matchesAlgorithm(algo, "DES", "ECB")) algorithms.add("DES/ECB"); 
			    // DESEDE is the JCA name for triple DES.
			    if(matchesAlgorithm(algo, "DESEDE", "CBC")) algorithms.add("3DES/CBC"); 
			    if(matchesAlgorithm(algo, "DESEDE", "ECB")) algorithms.add("3DES/ECB"); 
			    // AES accepts 16, 24 or 32 byte keys, so one usable AES cipher yields all three
			    // key sizes.
			    if(matchesAlgorithm(algo, "AES", "CBC")) {
			    	algorithms.add("AES128/CBC");
			    	algorithms.add("AES192/CBC");
			    	algorithms.add("AES256/CBC");
			    }
			    
			    if(matchesAlgorithm(algo, "AES", "ECB")) {
			    	algorithms.add("AES128/ECB");
			    	algorithms.add("AES192/ECB");
			    	algorithms.add("AES256/ECB");
			    }
			    
			    if(matchesAlgorithm(algo, "ARC4", "")) algorithms.add("RC4"); 
			    if(matchesAlgorithm(algo, "BLOWFISH", "CBC")) algorithms.add("Blowfish/CBC"); 
			    if(matchesAlgorithm(algo, "BLOWFISH", "ECB")) algorithms.add("Blowfish/ECB"); 
			}
			
			encryptAlgorithms = new String[algorithms.size()];
			algorithms.toArray(encryptAlgorithms);
		}
				
		return encryptAlgorithms;
	}
	
	@Keep
	public boolean setEncryptAlgorithm(String encryptAlgorithm)
	{
		if(encryptAlgorithm == null || encryptAlgorithm.length() == 0) return false;
		
		// Case-insensitive membership test against the cached list; the chosen name is not stored.
		String[] encryptAlgorithms = getEncryptAlgorithms();
		for (String encryptAlgorithmName : encryptAlgorithms)
		{
			if(encryptAlgorithm.compareToIgnoreCase(encryptAlgorithmName) == 0) return true;
		}
		
		return false;
	}
	
	/**
	 * Encrypts binarytext with the public key of a DER certificate and returns null on any
	 * failure. RSA keys use PKCS#1 v1.5 padding, which limits the input to the key size in bytes
	 * minus 11. With a 2048-bit key that is 256 - 11 = 245 bytes; longer input makes doFinal
	 * throw, and the method returns null.
	 */
	@SuppressLint("TrulyRandom")
	@Keep
	public byte[] edwc(byte[] binarytext, byte[] DERCert) 
	{
		byte[] result = null;
		
        try {
        	
        	X509Certificate certificate = CryptoStore.parseCertificate(DERCert, provider);
            PublicKey publicKey = certificate.getPublicKey();
                        
            Cipher cipher = null;
            String algorithm = publicKey.getAlgorithm();
            
            if(algorithm.compareToIgnoreCase("RSA") == 0)
            {
            	try
            	{
            		// If the provider has no RSA/ECB/PKCS1Padding, the same padding is requested
            		// under the NONE mode name.
            		cipher = getCipher("RSA/ECB/PKCS1Padding");

            	}catch (Exception e)
                {
            		cipher = getCipher("RSA/NONE/PKCS1Padding");
            	}
            }else
            {
            	cipher = getCipher(algorithm);
            }
            
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            result = cipher.doFinal(binarytext);
              
        } catch (Exception e) {
        	e.printStackTrace();
        }
		
		return result;
	}
	
	private Cipher getCipher(String name) throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		return provider != null ? Cipher.getInstance(name, provider): Cipher.getInstance(name);
	}
	
	/**
	 * Decrypts binarydata with a private key passed as a plain Object, returning null on any
	 * failure, including a failed cast. If the padded decryption reports bad padding, RSA is
	 * retried with NoPadding. That retry returns the whole decrypted block, 256 bytes for a
	 * 2048-bit key, with any padding bytes left in place.
	 */
	@SuppressLint("TrulyRandom")
	@Keep
	public byte[] ddwk(byte[] binarydata, Object privateKey)
	{
        byte[] result = null;
        
        try {
        	
        	PrivateKey key = (PrivateKey)privateKey;
                        	           
            Cipher cipher = null;
            String algorithm = key.getAlgorithm();

            if(algorithm.compareToIgnoreCase("RSA") == 0)
            {
            	try
            	{
            		cipher = getCipher("RSA/ECB/PKCS1Padding");

            	}catch (Exception e)
                {
            		cipher = getCipher("RSA/NONE/PKCS1Padding");
            	}
            }else
            {
            	cipher = getCipher(algorithm);
            }
            
            try
            {
            	cipher.init(Cipher.DECRYPT_MODE, key);
            	result = cipher.doFinal(binarydata);
            	
            }catch (BadPaddingException e) {
            	
            	//
            	// Retry the decryption without padding.
            	//
            	
            	if(algorithm.compareToIgnoreCase("RSA") == 0)
            	{
                	try
                	{
                		cipher = getCipher("RSA/ECB/NoPadding");

                	}catch (Exception ex)
                    {
                		cipher = getCipher("RSA/NONE/NoPadding");
                	}
                }else
                {
                	cipher = getCipher(algorithm);
                }
            	
            	cipher.init(Cipher.DECRYPT_MODE, key);
            	result = cipher.doFinal(binarydata);
            }
            
        } catch (Exception e) {
        	e.printStackTrace();
        }
		return result;
	}
	
	/**
	 * Feeds one chunk through a cipher the caller has already initialised and returns only what
	 * update produces. Bytes the cipher still buffers stay inside it, and update returns null when
	 * the chunk completes no output. doFinal is never called here, so the cipher stays ready for
	 * the next chunk.
	 */
	@Keep
	public byte[] ende(Object cipher, byte[] data)
	{
		byte[] result = null;
		try
		{
			Cipher decrypterCipher = (Cipher)cipher;
			result = decrypterCipher.update(data);
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Builds and initialises a symmetric cipher from the session key bytes, whose length fixes the
	 * key size; for example, 16 bytes under AES/CBC/PKCS5Padding give AES-128. The key algorithm
	 * is the part of the name before the first slash. noPadding replaces the name with the key
	 * algorithm plus ECB/NoPadding and ignores the IV; otherwise the IV is used when one is given.
	 * null is returned when no cipher could be created.
	 */
	@Keep
	public Object gci(String algorithm, byte[] session, byte[] initialVector, boolean enc, boolean noPadding) 
    {
		Cipher cipher = null;
		
		try {
				String mainName = algorithm.split("/")[0];
				SecretKeySpec secretKey = new SecretKeySpec(session, mainName);

				String modeName = algorithm;
				if(noPadding == true) modeName = mainName + "/ECB/NoPadding";
				
				cipher = provider != null ? Cipher.getInstance(modeName, provider): Cipher.getInstance(modeName);

				if(initialVector == null || noPadding == true)
				{
					cipher.init(enc == true ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, secretKey);
				}else
				{
					cipher.init(enc == true ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, 
							secretKey, new IvParameterSpec(initialVector));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return cipher;
	}
	
	/**
	 * Validates the certificate as a one-element chain, using a CertChainValidator built from uri,
	 * and passes the three check flags through unchanged. It returns the validator's result. Only
	 * a CertificateException thrown inside the try is caught, and that case gives 1.
	 */
	@Keep
	public int vc(byte[] DERCert, boolean checkTrusted, boolean checkDate, boolean checkKU, String uri)
	{
		try
		{
			X509Certificate certificate = CryptoStore.parseCertificate(DERCert, provider);
			
			CertChainValidator ccv = new CertChainValidator(uri);
			
			X509Certificate[] certificates = new X509Certificate[]{certificate};
			
			return ccv.validateChain(certificates, checkTrusted, checkDate, checkKU);
		}catch (CertificateException e)
		{
		}
		
		return 1;
	}
}
