// Stand-in for the payment gateway SDK's helpers (billing, not rebuilt): URL forms, result
// intents, connectivity, asset reading and the request hash.
package sdk.core.common;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentUtils {

    /** The request fields the gateway page is sent, by their bundle keys. */
    private static final String[] PAGE_KEYS = {"TransactionType", "PymtMethod", "ServiceID", "PaymentID", "OrderNumber",
            "PaymentDesc", "MerchantName", "MerchantReturnURL", "MerchantCallBackURL", "Amount", "CurrencyCode",
            "CustIP", "CustName", "CustEmail", "CustPhone", "LanguageCode", "Token", "TokenType"};

    /** Lower case, without scheme, "www." or trailing slash, so two forms of one URL compare equal. */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return "";
        }
        String u = url.trim().toLowerCase().replaceFirst("^https?://", "").replaceFirst("^www\\.", "");
        return u.endsWith("/") ? u.substring(0, u.length() - 1) : u;
    }

    public static String trimUrl(String url) {
        return url == null ? "" : url.trim();
    }

    public static Intent buildResultIntent(int txnStatus, String txnMessage, String rawResponse) {
        Intent intent = new Intent();
        intent.putExtra("TxnStatus", String.valueOf(txnStatus));
        intent.putExtra("TxnMessage", txnMessage);
        intent.putExtra("RawResponse", rawResponse);
        return intent;
    }

    public static Intent createResultIntent(int txnStatus, String txnMessage, String rawResponse) {
        return buildResultIntent(txnStatus, txnMessage, rawResponse);
    }

    /** The query of a return URL as a JSON object text. */
    public static String getQueryParameters(Uri uri) {
        JSONObject json = new JSONObject();
        try {
            for (String key : uri.getQueryParameterNames()) {
                json.put(key, uri.getQueryParameter(key));
            }
        } catch (JSONException e) {
            SdkLogger.debugException("PaymentUtils", "query", e);
        }
        return json.toString();
    }

    public static boolean hasInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return hasInternetConnection(context);
    }

    /** The gateway page address with the request fields and their hash as its query. */
    public static String buildPaymentUrl(Context context, Bundle extras, String requestUrl) {
        Uri.Builder builder = Uri.parse(requestUrl).buildUpon();
        StringBuilder signed = new StringBuilder(String.valueOf(extras.getString("Password")));
        for (String key : PAGE_KEYS) {
            String value = extras.getString(key);
            if (value != null) {
                builder.appendQueryParameter(key, value);
                signed.append(value);
            }
        }
        builder.appendQueryParameter("HashValue", hash(signed.toString()));
        return builder.build().toString();
    }

    public static String readAssetFile(Context context, String name) throws IOException {
        InputStream in = context.getAssets().open(name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** SHA-256 of the text, as lower-case hex. */
    public static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
