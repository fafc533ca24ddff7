/*
 * After a login, a rewardsapp collection link in the main tab's WebView must show the collection
 * fragment. That fragment loads the index page from PAGES, with the api_session cookie set for the
 * pages' host. Links inside the collection switch between book.html and index.html. Showing a book
 * stores its id in BasicInfoLoader's data, and the id is pushed to the page as JSON once the page
 * finishes. After leaving the screen and coming back, other links open in the browser, and a
 * memberapp challenge link sets requestCode 4.
 */
package jp.co.evvario.jrepoint.controller.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import app.crypto.BasicInfoLoader;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import jp.co.evvario.jrepoint.AppRunner;
import jp.co.evvario.jrepoint.R;
import jp.co.evvario.jrepoint.TestLogin;
import jp.co.evvario.jrepoint.controller.MainActivity;
import jp.co.evvario.jrepoint.controller.WebMainFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CollectionFragmentTest {
  static final String PAGES = "https://www2.rewards.example/assets/app-collection/";

  @Test
  public void collectionLinkShowsIndexThenBookWithSessionCookie() {
    AppRunner runner = new AppRunner();
    MainActivity main = (MainActivity) TestLogin.login(runner, "member01", "Passw0rd01");
    // The main tab's WebView is reached through its fragment, and the collection link is fed to
    // that WebView's client.
    WebView top = ((WebMainFragment) main.getSupportFragmentManager().findFragmentById(R.id.frg_web_main)).webView;
    shadowOf(top).getWebViewClient().shouldOverrideUrlLoading(top, TestLogin.request("rewardsapp://member/app-collection/"));
    runner.follow(500);

    CollectionFragment collection = (CollectionFragment) main.getSupportFragmentManager().findFragmentById(R.id.frg_collection);
    WebView web = collection.getWebView();
    assertEquals(PAGES + "index.html", shadowOf(web).getLastLoadedUrl());
    // The session cookie has to be in CookieManager for the pages' host, so requests from the
    // WebView carry the login session.
    assertTrue(CookieManager.getInstance().getCookie("https://www2.rewards.example/").contains("api_session="));

    WebViewClient client = shadowOf(web).getWebViewClient();
    // true means the WebView does not navigate by itself. The fragment loads book.html instead.
    assertTrue(client.shouldOverrideUrlLoading(web, TestLogin.request("rewardsapp://showCollection?id=C002")));
    assertEquals(PAGES + "book.html", shadowOf(web).getLastLoadedUrl());
    // The id from the link's query is stored in the cached basic info that BasicInfoLoader reads.
    assertEquals("C002", BasicInfoLoader.load(main).basicData.collectionId);
    client.onPageFinished(web, PAGES + "book.html");
    // When book.html finishes loading, the evaluated script must contain the id as a JSON field.
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\"collection_id\":\"C002\""));

    assertTrue(client.shouldOverrideUrlLoading(web, TestLogin.request("rewardsapp://showCollectionList")));
    assertEquals(PAGES + "index.html", shadowOf(web).getLastLoadedUrl());

    // back on the collection tab, the screen loads getLinkUrl's list: those pages open in the browser, not in the WebView
    runner.leaveAndReturn(main);
    runner.follow(500);
    assertTrue(client.shouldOverrideUrlLoading(web, TestLogin.request("https://shop.example/collection/goods/")));
    // Links that the screen sends out of the app show up as an ACTION_VIEW intent started from the
    // main activity, with the same URL as data.
    Intent browser = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("https://shop.example/collection/goods/", browser.getDataString());
    // the challenge link opens the challenge tab
    assertTrue(client.shouldOverrideUrlLoading(web, TestLogin.request("memberapp://member/app-challenge/")));
    assertEquals(4, main.requestCode);
  }
}
