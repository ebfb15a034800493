/*
 * Builds TLS contexts for the base socket factory from a single keystore file that supplies both
 * the key material and the trusted certificates. The constructor loads the keystore with the given
 * password and initialises default-algorithm key and trust manager factories from it. It keeps the
 * resulting managers in fields. getSSLContext later combines those managers into a TLS context,
 * which it creates on first use and caches in the instance.
 */
package com.calvodex.servicedesk.ssl.util.common;

import com.adventnet.servicedesk.server.utils.EasySSLProtocolSocketFactory;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class CommonSSLProtocolSocketFactory extends  EasySSLProtocolSocketFactory {
    
    private static final Logger LOGGER = Logger.getLogger(CommonSSLProtocolSocketFactory.class.getName());

    private SSLContext sslcontext = null;
    /**
     * Each factory keeps the key and trust managers of its own keystore.
     */
    public KeyManagerFactory kmf;
    /**
     * Built from the same keystore as the key managers, so only the certificates stored in that
     * keystore are trusted.
     */
    private TrustManager[] tm;
    
    /**
     * Loads the key and trust managers from the given keystore; throws when it cannot be read.
     */
    public CommonSSLProtocolSocketFactory(String keyStorePath,String keystorePass) throws Exception {
        super();
        FileInputStream fin=null;
        try{
            char[] keystorePassphrase =keystorePass.toCharArray();
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            fin=new FileInputStream(keyStorePath);
            keyStore.load(fin, keystorePassphrase);
            fin.close();
            kmf=KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore,keystorePassphrase);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing the keystore here makes its own entries the trust store.
            tmf.init(keyStore);
            tm=tmf.getTrustManagers();
        }catch(Exception ex){
            LOGGER.log(Level.WARNING, "Exception in initating SSL socket factory");
            // The original exception is rethrown after logging, so the caller sees the real cause;
            // the log message itself carries no exception detail.
            throw ex;
        }finally{
            if(fin!=null){
                fin.close();
            }
        }                    
    }  

    private SSLContext createEasySSLContext() {
        try{
        SSLContext context = SSLContext.getInstance("TLS");
            // A null SecureRandom lets the JSSE provider choose its default randomness source.
            context.init(kmf.getKeyManagers(), tm, null);
            return context;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,e.getMessage(),e);
            // Only the exception's toString text is carried into the unchecked exception; the full
            // stack trace is written to the log just above.
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Built once per instance on first use, from this factory's key and trust managers.
     */
    protected SSLContext getSSLContext() {
        if (this.sslcontext == null) {
            this.sslcontext = createEasySSLContext();
        }
        return this.sslcontext;
    }
}
