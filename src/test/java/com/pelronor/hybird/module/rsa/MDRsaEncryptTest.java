/*
 * Tests the rsaEncrypt bridge module through the app's web view: each call is prompted with
 * callback id 7 and its answer read back, index 1 holding the result JSON text and index 2 the
 * error message. Encrypt, decrypt and verify use the public key from config.json, and the results
 * are checked with RsaUtil and PRIVATE_KEY, the other half of that pair.
 */
package com.pelronor.hybird.module.rsa;

import static com.pelronor.PageTestSupport.lastCallback;
import static com.pelronor.PageTestSupport.prompt;
import static com.pelronor.PageTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MDRsaEncryptTest {
    /** The private half of the rsaEncrypt.pubKey shipped in config.json. */
    static final String PRIVATE_KEY = "MIICdgIBADANBgkqhkiG9w0BAQEFAASCAmAwggJcAgLDLiMCOZs/Np3s4GG28PJVHwLBiHF+6oQjHMscs4JQRURdshl+QamnZXL3odWiNuzOiYM+ERY80TR9CqMw299tSqki8PyAn89MKI6s/unAvULJD5ITYBLZATp/ZLC9ld+TPg9x/GDKm9g5vq8UYvgssaiSltLgbV0P7lXgRwCtiXaxzSlHDpVCDBQUgXHHsebbmi9/KmDJBkJGEaUEh3UPyw7SFlP3FTFxhDjbKJqVkToEi82zaX8EXL8PByIIA6qy8Ij1eRWDsSqD8soBHBvSS2aEh+haDuv+LLeIxGJWu8AOEjW/23yudO2PfXmK4IdPtOlwFNrPwuaETs3+nenHOtQL9I/w/duM61AV39OADJUeKtxThQzolf2E598Xqdnr3uVHJUM5AY0xQP26WllzYEaoM3zGhxm1yvLrnmMHFf6RJdVBESEoQdnJLHTvBb7DApEW2lwxtfqguE9u4NQXdkcn3/TU5m5kLFwbstYWatBEmAYycB2idbscuimCBJEMLDGJtdiKljLGal8BwkVnFAAa4HCVUdf4zAva/wlHFGMPMQx28iOp83KIn2FIng+aAvq9Hr0EbikgpsrQ7LQpsf3vY9UlHYgWcB/JnDo0P5R3/YBTdQECPyGqxWkenhbyG2WRkqEcWiZCgQdnNY+VTX1O4++LN7KUG/GoWDkPrdWk7WcfwjNKzb6W2xiKts+SwRyR07OYrRXYqb5ifwbBCiGSku7mEH31c4sRSua2bwwG691xPa5NE2cSO5ADPKkgzDfLL8J98CBWJpKb06kx4Ng/pxjKRN1wyr==";

    /**
     * The answer is read as an array: callback id, data JSON text, then error message or null.
     */
    private JSONArray call(MDWebview webview, String method, Object param) throws Exception {
        prompt(webview, "rsaEncrypt", method, param, "7");
        return lastCallback(webview);
    }

    @Test
    public void encryptsEachFieldForThePrivateKeyHolder() throws Exception {
        // Each field is encrypted separately under its own key, so each value decrypts on its own
        // with the private key.
        JSONArray answer = call(startApp(), "encrypt", new JSONObject().put("name", "张三").put("id", "42"));
        // A null error slot marks success.
        assertTrue(answer.isNull(2));
        JSONObject data = new JSONObject(answer.getString(1));
        assertEquals("张三", RsaUtil.decryptWithPrivateKey(data.getString("name"), PRIVATE_KEY));
        assertEquals("42", RsaUtil.decryptWithPrivateKey(data.getString("id"), PRIVATE_KEY));
    }

    @Test
    public void decryptsDataMadeWithThePrivateKey() throws Exception {
        // Values encrypted with the private key come back decrypted with the public key; decrypted
        // text that is JSON is returned parsed (user an object, tags an array), other text stays a
        // string.
        JSONObject param = new JSONObject()
                .put("user", RsaUtil.encryptWithPrivateKey("{\"age\":30}", PRIVATE_KEY))
                .put("tags", RsaUtil.encryptWithPrivateKey("[\"a\",\"b\"]", PRIVATE_KEY))
                .put("name", RsaUtil.encryptWithPrivateKey("张三", PRIVATE_KEY));
        JSONObject data = new JSONObject(call(startApp(), "decrypt", param).getString(1));
        assertEquals(30, data.getJSONObject("user").getInt("age"));
        assertEquals("b", data.getJSONArray("tags").getString(1));
        assertEquals("张三", data.getString("name"));
    }

    @Test
    public void verifiesSignatures() throws Exception {
        MDWebview webview = startApp();
        String sign = RsaUtil.sign("order=1", PRIVATE_KEY);
        JSONArray good = call(webview, "verify", new JSONObject().put("content", "order=1").put("sign", sign));
        assertTrue(new JSONObject(good.getString(1)).getBoolean("result"));
        // The same signature checks true for order=1 and false, not an error, for order=2.
        JSONArray bad = call(webview, "verify", new JSONObject().put("content", "order=2").put("sign", sign));
        assertEquals(false, new JSONObject(bad.getString(1)).getBoolean("result"));
    }

    @Test
    public void answersErrors() throws Exception {
        MDWebview webview = startApp();
        // Each error answers in index 2: an empty parameter, a JSON array instead of an object, a
        // value that does not decrypt with the public key, and verify without content.
        assertEquals("传入的参数为空", call(webview, "encrypt", "").getString(2));
        assertEquals("传入的参数格式错误", call(webview, "encrypt", "[1,2]").getString(2));
        assertEquals("数据解密出错,请检查公钥是否正确",
                call(webview, "decrypt", new JSONObject().put("a", "bm90IHJzYQ==")).getString(2));
        assertEquals("content和sign不能为空", call(webview, "verify", new JSONObject().put("sign", "x")).getString(2));

        // The section is removed from the returned map in place and the next decrypt must report
        // it missing, so this relies on the module reading that same map; finally puts it back,
        // even when the assertion fails, so later calls find the key.
        Map<String, Object> third = MDConfigLoad.loadConfigInfo(webview.getContext()).thirdConfig;
        Object section = third.remove("rsaEncrypt");
        try {
            assertEquals("请在Config.json中配置rsaEncrypt公钥",
                    call(startApp(), "decrypt", new JSONObject().put("a", "b")).getString(2));
        } finally {
            third.put("rsaEncrypt", section);
        }
    }
}
