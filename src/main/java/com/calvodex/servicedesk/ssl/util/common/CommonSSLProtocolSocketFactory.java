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
     * Static, so each new factory replaces the key and trust managers that every later
     * createEasySSLContext call uses.
     */
    public static KeyManagerFactory kmf;
    private static TrustManager[] tm;
    
    /**
     * Loads the key and trust managers from the given keystore.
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
            kmf.init(keyStore,(keystorePass).toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            tm=tmf.getTrustManagers();
        }catch(Exception ex){
            LOGGER.log(Level.WARNING, "Exception in initating SSL socket factory");
            ex.printStackTrace();
        }finally{
            if(fin!=null){
                fin.close();
            }
        }                    
    }  

    private static SSLContext createEasySSLContext() {
        try{
        SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), tm, null);
            return context;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,e.getMessage(),e);
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Built once per instance on first use, from whatever key and trust managers are current at
     * that moment.
     */
    protected SSLContext getSSLContext() {
        if (this.sslcontext == null) {
            this.sslcontext = createEasySSLContext();
        }
        return this.sslcontext;
    }
}
