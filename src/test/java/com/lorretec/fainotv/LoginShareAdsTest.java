/*
 * Drives the login, share and ad-removal flows through MainActivity, Login2Activity and FainoCore
 * under Robolectric. Each test checks what the screens show, which requests reach the server, and
 * how the token from RooUniqueID.id changes. Results from the outside sign-in, share and purchase
 * activities are fed back by hand through receiveResult. The tests then wait on shared state such
 * as FainoCore.channelList, the channel adapter and the token. The two static helpers count
 * profile posts in the log and answer the latest alert dialog, so answer only works after that
 * dialog has been shown.
 */
package com.lorretec.fainotv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.NativeProtocol;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.lorretec.fainotv.util.IabHelper;
import com.lorretec.fainotv.util.IabResult;
import com.lorretec.fainotv.util.Purchase;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class LoginShareAdsTest extends AppTest {

    /**
     * Counts FainoPost log entries whose message is exactly PostProfile; tests compare the count
     * before and after a call, so earlier posts in the same test don't matter.
     */
    static int profilePosts() {
        return (int) ShadowLog.getLogsForTag("FainoPost").stream().filter(l -> l.msg.equals("PostProfile")).count();
    }

    /**
     * Fails if the newest dialog's message differs from the expected question, so a wrong prompt
     * is caught before any button, such as DialogInterface.BUTTON_POSITIVE, is clicked.
     */
    static void answer(String question, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(question, shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
    }

    @Test
    public void googleLoginFromRemoveAdsSavesPostsTakesTokenAndOffersThePurchase() throws Exception {
        // While logged out, the ads item is expected to send the user to the login screen first.
        MainActivity main = launchMain(new Intent());
        main.onNavigationItemSelected(main.<android.support.design.widget.NavigationView>findViewById(R.id.nav_view)
                .getMenu().findItem(R.id.menu_item_ads));
        // Builds the login screen from the exact intent the drawer started, so any extras it
        // carries reach Login2Activity.
        Login2Activity login = Robolectric.buildActivity(Login2Activity.class, assertStarted(main, Login2Activity.class)).setup().get();
        assertEquals("Вы не вошли", ((TextView) login.findViewById(R.id.login_status)).getText().toString());
        login.findViewById(R.id.google_login).performClick();
        // The Google button is expected to launch the sign-in hub; its result is handed back by
        // hand below.
        Intent signIn = shadowOf(login).getNextStartedActivity();
        assertTrue(signIn.getComponent().getClassName().endsWith("SignInHubActivity"));

        // This pre-login token is expected to change after sign-in, and the profile post must
        // carry it as prime.
        String token = RooUniqueID.id(main);
        // The email and photoUrl here are the values that the status text and core.getPhotoUrl are
        // checked against next.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"g1\",\"email\":\"viewer@gmail.com\",\"displayName\":\"Viewer\","
                + "\"photoUrl\":\"https://photos.example/v.png\",\"expirationTime\":4102444800,\"obfuscatedIdentifier\":\"o1\",\"grantedScopes\":[\"email\"]}");
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        assertEquals("Вы вошли: viewer@gmail.com (Google)", ((TextView) login.findViewById(R.id.login_status)).getText().toString());
        assertEquals("https://photos.example/v.png", core.getPhotoUrl());
        // The new token arrives asynchronously, so the test waits for it before looking for the
        // PostProfile request.
        waitFor(() -> !RooUniqueID.id(main).equals(token));
        assertTrue(requested("POST /tv_v5/PostProfile.php", "\"email\":\"viewer@gmail.com\"", "\"prime\":\"" + token + "\""));
        // Login leaves the shared channel list empty, and building a fresh MainActivity loads it
        // again until the first activity's adapter sees five channels.
        assertTrue(FainoCore.channelList.isEmpty());
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> main.channelAdapter.getItemCount() == 5);

        // The ads prompt left from the drawer tap is answered only now that the user is logged in;
        // an empty FAINOINAPP log shows that no billing step logged anything here.
        answer("Убрать рекламу из приложения?", DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowLog.getLogsForTag("FAINOINAPP").isEmpty());

        // Saving the same Google email again must not post the profile a second time.
        int posts = profilePosts();
        core.saveGoogleDetails(login, new JSONObject().put("email", "viewer@gmail.com"));
        assertEquals(posts, profilePosts());
        String loggedInToken = RooUniqueID.id(main);
        // Logout deletes gplus.json and changes the token; saving null details afterwards must
        // leave that logged-out token unchanged.
        login.findViewById(R.id.google_logout).performClick();
        assertFalse(new File(login.getFilesDir(), "gplus.json").exists());
        assertNotEquals(loggedInToken, RooUniqueID.id(main));
        String loggedOutToken = RooUniqueID.id(main);
        core.saveGoogleDetails(login, null);
        assertEquals(loggedOutToken, RooUniqueID.id(main));
    }

    @Test
    public void facebookLoginOpensItsScreenAndANewProfileIsPostedOnce() throws Exception {
        shadowOf(context()).grantPermissions(Manifest.permission.INTERNET);
        MainActivity main = launchMain(new Intent());
        Login2Activity login = Robolectric.buildActivity(Login2Activity.class).setup().get();
        login.findViewById(R.id.facebook_login).performClick();
        Intent facebook = shadowOf(login).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());
        // A cancelled result with no data must show the cancel toast and leave no login email.
        shadowOf(login).receiveResult(facebook, Activity.RESULT_CANCELED, null);
        assertEquals("Вход через Facebook отменён", ShadowToast.getTextOfLatestToast());
        assertNull(core.getLoginEmail());

        int posts = profilePosts();
        String token = RooUniqueID.id(main);
        // The same Facebook details are saved twice, and the count is posts + 1 after both passes,
        // so only the first save posts.
        for (int save = 0; save < 2; save++) {
            core.saveFacebookDetails(login, new JSONObject().put("email", "fb@example.com").put("id", "42"));
            assertEquals(posts + 1, profilePosts());
        }
        waitFor(() -> !RooUniqueID.id(main).equals(token));
        String facebookToken = RooUniqueID.id(main);
        // A later Google save must not replace the Facebook email as the login email.
        core.saveGoogleDetails(login, new JSONObject().put("email", "viewer@gmail.com"));
        assertEquals("fb@example.com", core.getLoginEmail());
        // the Google login's post ends here, so its list reload can't empty the next test's list
        waitFor(() -> !RooUniqueID.id(main).equals(facebookToken));
    }

    @Test
    public void shareSuccessPostsThePostIdAndReloads() throws Exception {
        shadowOf(context()).grantPermissions(Manifest.permission.INTERNET);
        // The share item is shown only to a logged-in user (see the drawer test), so login comes
        // first.
        login("{\"email\":\"viewer@example.com\",\"id\":\"42\"}");
        MainActivity main = launchMain(new Intent());
        main.onNavigationItemSelected(main.<android.support.design.widget.NavigationView>findViewById(R.id.nav_view)
                .getMenu().findItem(R.id.menu_item_share));
        Intent dialog = shadowOf(main).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", dialog.getComponent().getClassName());
        Bundle results = new Bundle();
        results.putString("post_id", "post-7");
        // createProtocolResultIntent wraps the bundle as the SDK's own result, so the share
        // callback can read post_id post-7 from it.
        shadowOf(main).receiveResult(dialog, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(dialog, results, null));
        // Success is reported with that postId, and then the five channels are loaded again into
        // both the adapter and FainoCore.channelList.
        waitFor(() -> requested("POST /tv_v5/PostPostSucess.php", "\"postId\":\"post-7\""));
        waitFor(() -> main.channelAdapter.getItemCount() == 5 && FainoCore.channelList.size() == 5);
    }

    @Test
    public void removeAdsWhenLoggedInBuysConsumesPostsAndReloads() throws Exception {
        login("{\"email\":\"viewer@example.com\",\"id\":\"42\"}");
        MainActivity main = launchMain(new Intent());
        // Replaces the billing helper with one whose purchase flow succeeds at once. It adds a
        // purchase for the requested SKU, signed sig-1, to the inventory and reports
        // BILLING_RESPONSE_RESULT_OK.
        core.adsBilling.mHelper = new IabHelper(main) {
            @Override
            public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
                Purchase purchase = new Purchase(sku, "{\"productId\":\"" + sku + "\"}", "sig-1");
                inventory.addPurchase(purchase);
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Paid"), purchase);
            }
        };
        main.onNavigationItemSelected(main.<android.support.design.widget.NavigationView>findViewById(R.id.nav_view)
                .getMenu().findItem(R.id.menu_item_ads));
        answer("Убрать рекламу из приложения?", DialogInterface.BUTTON_POSITIVE);
        // Once an activity has been started, the subscribe request must carry deviceToken and
        // sig-1 in its query and mention the ads SKU.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertTrue(requested("POST /tv_v5/ChanSubscribe_android.php?id=" + FainoCore.deviceToken + "&sig=sig-1", "com.lorretec.fainotv.ads"));
        // The restarted activity is MainActivity, and the channel list stays empty until that new
        // screen reloads it.
        assertStarted(main, MainActivity.class);
        assertTrue(FainoCore.channelList.isEmpty());
    }
}
