/*
 * One test drives the signer session over TestServer HTTP calls. It opens a session, creates a
 * file keystore guarded by a PIN, generates a GOST key and signs data as detached CMS. It then
 * checks the signature with Bouncy Castle against the public key the service returned. A second
 * session reopens the same keystore to show that a wrong PIN is refused and the key was kept.
 */
package com.melrinia.sinker.services.impl.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.pc_banking.engine.TestServer;
import com.melrinia.security.util.Utils;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

/** The signer session over HTTP, as the page drives it. */
class SignerSessionIT {

    private static String call(String path, String json) throws Exception {
        HttpResponse<String> r = TestServer.service(path, json);
        assertEquals(200, r.statusCode(), path + ": " + r.body());
        // Requires status 200 and strips one leading and one trailing quote, so a JSON string
        // answer "abc" becomes abc. Other bodies are only trimmed.
        return r.body().trim().replaceAll("^\"|\"$", "");
    }

    @Test
    void createsKeySignsCmsAndChecksPin() throws Exception {
        // the device keeps its file keystores in its home folder
        System.setProperty("melrinia.signer.home", Files.createTempDirectory("signer-it").toString());
        String store = "it-keys";
        // The session id s is a path segment of every later call.
        String s = call("/signerBridge/openSession", "");
        call("/signerSession/createKeystore/" + s, "{\"keystoreTypeCode\":\"1\",\"id\":\"" + store + "\"}");
        call("/signerSession/setPin/" + s, "\"123456\"");
        // The answer is the public key as hex, X.509-encoded, and is decoded that way below.
        String publicKey = call("/signerSession/createNewKey/" + s,
                "{\"alias\":\"it-key\",\"algParamsName\":\"id-GostR3410-2012-256-CryptoPro-A-ParamSet\",\"systemId\":\"1\",\"password\":\"key-pass-1\"}");
        assertTrue(call("/signerSession/listKeys/" + s, "").contains("it-key"));

        call("/signerSession/setKey/" + s, "\"it-key\"");
        call("/signerSession/setKeyPassword/" + s, "\"key-pass-1\"");
        byte[] data = "Платежное поручение 1".getBytes(StandardCharsets.UTF_8);
        // The data is sent as hex, and the answer is the CMS container as hex.
        String cms = call("/signerSession/cmsSign/" + s, "{\"data\":\"" + Utils.bytesToHex(data)
                + "\",\"trustScreenTemplate\":\"Сумма 100\"}");
        CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(data), Utils.hexToBytes(cms)); // detached: the data is not in the container
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        BouncyCastleProvider bc = new BouncyCastleProvider();
        // The ECGOST3410-2012 key factory of the Bouncy Castle provider rebuilds the key from its
        // encoded form.
        PublicKey key = KeyFactory.getInstance("ECGOST3410-2012", bc).generatePublic(new X509EncodedKeySpec(Utils.hexToBytes(publicKey)));
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(bc).build(key)), "signature over the data");
        // The container must carry a signed attribute under this OID.
        assertTrue(signer.getSignedAttributes().get(new org.bouncycastle.asn1.ASN1ObjectIdentifier("1.2.643.2.66.1.2")) != null);
        assertTrue(call("/signerSession/listKeystores/" + s, "\"1\"").contains(store));
        call("/signerSession/close/" + s, "");
        // After close, the same session id must be refused.
        assertNotEquals(200, TestServer.service("/signerSession/listKeys/" + s, "").statusCode(), "closed session is gone");

        String other = call("/signerBridge/openSession", "");
        call("/signerSession/setKeystore/" + other, "{\"keystoreTypeCode\":\"1\",\"id\":\"" + store + "\"}");
        // A new session with the same keystore id rejects a wrong PIN, accepts the right one and
        // still lists the key.
        assertNotEquals(200, TestServer.service("/signerSession/setPin/" + other, "\"000000\"").statusCode(), "wrong PIN refused");
        call("/signerSession/setPin/" + other, "\"123456\"");
        assertTrue(call("/signerSession/listKeys/" + other, "").contains("it-key"));
        call("/signerSession/close/" + other, "");
    }
}
