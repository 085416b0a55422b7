/*
 * Runs the app's one screen. On start it asks the server for the current user (GET /api/me), then
 * shows a login form, an error view with a retry button, or the tabbed app. Network calls run one
 * at a time on a background executor, and their results are posted back to the main thread. Every
 * screen change goes through show(), which swaps the root's only child. The tabbed app is built
 * once into appView, with pages, webs, failed and tabItems as three-slot arrays indexed by
 * WEATHER, FARM and ACCOUNT. dropApp() destroys the web views and nulls those arrays, so the code
 * that reads them checks for null first.
 */
package se.norvedex.farmmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Inloggning och sedan tre flikar: Väder, Gården och Konto. Väder och Gården är
 * sajtens egna sidor i en WebView; inloggningen, platsen, foton och länkar ut ur
 * appen sköts här.
 */
public class MainActivity extends Activity {

    /**
     * Dark palette as ARGB ints; BG and INK hold the same value.
     */
    static final int BG          = 0xFF0F1012;
    static final int INK         = 0xFF0F1012;
    static final int LINE        = 0xFF2A2E33;
    static final int LINE_STRONG = 0xFF3A3F45;
    static final int SURFACE     = 0xFF16181B;
    static final int SURFACE2    = 0xFF1D2024;
    static final int FIELD       = 0xFF0B0C0E;

    static final int TEXT   = 0xFFE8E6E3;
    static final int MUTED  = 0xFF9097A0;
    static final int DIM    = 0xFF5C626A;

    static final int ACCENT = 0xFFE8A85C;
    static final int BAD    = 0xFFE0675C;
    /**
     * WEATHER, FARM and ACCOUNT are indices into the three-slot arrays and match the tab order
     * built in buildApp; ASK_LOCATION is the request code checked in onRequestPermissionsResult.
     */
    private static final int FARM = 1, ACCOUNT = 2, WEATHER = 0, ASK_LOCATION = 7;

    /**
     * Request code that onActivityResult checks for to route the photo chooser's answer.
     */
    private static final int PICK_PHOTO = 8;

    /**
     * A single thread, so requests such as login, farm lookup and logout run strictly in the order
     * they were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Views may only be touched on the main thread, so background work posts its results through
     * this handler.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Only the host part, used inside user-facing messages.
     */
    static final String SITE = Uri.parse(Config.BASE).getHost();

    /**
     * pages, webs, failed and tabItems are parallel arrays created in buildApp and set to null by
     * dropApp; null means no app is currently built.
     */
    private FrameLayout[] pages;
    private WebView[] webs;
    private boolean[] failed;
    private LinearLayout[] tabItems;
    /**
     * -1 means no tab is selected yet; showApp picks a starting tab only in that state.
     */
    private int tab = -1;
    /**
     * Filled by readUser; a known username is prefilled on the login form.
     */
    private String displayName = "", username = "";
    // Om användaren hör till en gård: avgör vad Gården-fliken visar och vilken flik som öppnas först.
    private boolean onAFarm = true;

    /**
     * The web page's pending file-chooser callback, held until onActivityResult or the next
     * pickPhoto answers it.
     */
    private ValueCallback<Uri[]> photoCallback;

    /**
     * Location prompt saved while the system permission dialog is open, answered in
     * onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback geoCallback;
    private String geoOrigin;

    /**
     * The built tab screen. It is kept across show() calls so the web views keep their pages; it
     * is null after dropApp.
     */
    private View appView;

    private FrameLayout root;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        root = new FrameLayout(this);
        root.setBackgroundColor(BG);
        setContentView(root);
        // Needs root, because the inset listener is set on it.
        drawBehindBars();

        // From API 33 the back gesture goes through back(); older versions use onBackPressed
        // instead.
        if (Build.VERSION.SDK_INT >= 33)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        // Cookies are switched on for the web views, which load the site's pages.
        CookieManager.getInstance().setAcceptCookie(true);

        // Loaded before checkSession, because every message and label below goes through Tr.t.
        Tr.load(this);
        checkSession();
    }

    @Override
    protected void onDestroy() { dropApp(); io.shutdownNow(); super.onDestroy(); }

    /** Appen ritas bakom systemfälten; innehållet flyttas in igen med insatserna. */
    private void drawBehindBars() {
        // API 30+ uses the window flag; older versions get the equivalent layout flags on the root
        // view.
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        else root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // The root is padded by the insets so its content stays clear of the bars. The insets are
        // consumed so no child pads for them again.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                // The IME type is included, so the open keyboard shrinks the content area instead
                // of covering it.
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.ime() | WindowInsets.Type.displayCutout());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return WindowInsets.CONSUMED;
            }
            // Older versions only offer the combined system window insets.
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });
    }

    private void checkSession() {
        // The spinner stays up until the posted result replaces it.
        show(loading());
        io.execute(() -> {
            try {
                Api.Result me = Api.call("GET", "/api/me", null);
                // Both reads run on the background thread before posting, so showApp already sees
                // the name and the farm flag; loadFarms makes its own blocking call here.
                if (me.status == 200) readUser(me.body);
                if (me.status == 200) loadFarms();
                ui.post(() -> {
                    // 200 opens the app and 401 shows the login form. Any other status, for
                    // example 503, shows "answered 503" with a retry that reruns checkSession.
                    if (me.status == 200) showApp();
                    else if (me.status == 401) showLogin(null);
                    else showProblem(Tr.t("%s answered %d. Try again in a little while.",
                            SITE, me.status), this::checkSession);
                });
            } catch (IOException e) {
                // Only an IOException lands here; the retry starts the whole check over.
                ui.post(() -> showProblem(Tr.t("Can't reach %s. Check the connection and try again.", SITE), this::checkSession));
            }
        });
    }

    private void readUser(JSONObject body) {
        // When the body is null or has no "user" object, the earlier name fields are left
        // unchanged.
        JSONObject u = body == null ? null : body.optJSONObject("user");
        if (u == null) return;
        // Missing keys become empty strings, never null.
        displayName = u.optString("displayName", "");
        username    = u.optString("username", "");
    }

    private void loadFarms() {
        try {
            Api.Result farms = Api.call("GET", "/api/farms", null);
            JSONArray list  = farms.body == null ? null : farms.body.optJSONArray("farms");
            // Only a 200 reply with a present, empty "farms" array gives false. A 500 reply, or a
            // 200 without the key, still counts as being on a farm.
            onAFarm = farms.status != 200 || list == null || list.length() > 0;
        } catch (IOException e) {
            // Utan svar visas gården ändå.
            onAFarm = true;
        }
    }

    /* ============================================================
                      INLOGGNING
       ============================================================ */

    private void showLogin(String reason) {
        // Destroys any earlier session's web views and resets tab to -1, so the next showApp picks
        // a starting tab again.
        dropApp();
        LinearLayout col = column();
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(dp(28), dp(56), dp(28), dp(28));

        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.ic_launcher_fg);
        col.addView(icon, new LinearLayout.LayoutParams(dp(96), dp(96)));

        TextView name = text("Cattleplan", 28, TEXT, true);
        name.setGravity(Gravity.CENTER);
        name.setPadding(0, dp(4), 0, 0);
        col.addView(name);
        TextView site = text(SITE, 14, MUTED, false);
        site.setGravity(Gravity.CENTER);
        col.addView(site);

        EditText user = field(Tr.t("Username"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        EditText pass = field(Tr.t("Password"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pass.setImeOptions(EditorInfo.IME_ACTION_GO);
        if (!username.isEmpty()) user.setText(username);

        // A passed-in reason is shown in MUTED; errors set later by logIn switch the colour to
        // BAD.
        TextView problem = text(reason == null ? "" : reason, 14,
                reason == null ? BAD : MUTED, false);
        problem.setGravity(Gravity.CENTER);

        Button login = button(Tr.t("Log in"), true);

        // One runnable shared by the button and the keyboard's Go action, so both paths go through
        // logIn's guard.
        Runnable go = () -> logIn(user, pass, problem, login);
        login.setOnClickListener(v -> go.run());
        pass.setOnEditorActionListener((v, actionId, event) -> {
            // IME actions arrive with a null event. Hardware Enter sends both down and up, so only
            // the down event logs in, and only once.
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) go.run();
            return true;
        });

        TextView support = text(Tr.t("No account yet? Make one on %s", SITE), 14, ACCENT, false);
        support.setGravity(Gravity.CENTER);
        support.setPadding(0, dp(18), 0, dp(8));
        // The sign-up link leaves the app through openInBrowser's scheme check.
        support.setOnClickListener(v -> openInBrowser(Uri.parse(Config.BASE + "/signup")));

        col.addView(user, fullWidth(dp(28)));
        col.addView(pass, fullWidth(dp(10)));
        col.addView(problem, fullWidth(dp(12)));
        col.addView(login, fullWidth(dp(12)));
        col.addView(support);

        // Lets the form scroll when the keyboard inset shrinks the space.
        ScrollView scroll = new ScrollView(this); // mjukare mot tangentbordet
        scroll.setFillViewport(true);
        scroll.addView(col);
        show(scroll);
        // Focus goes to the first field still to fill.
        if (username.isEmpty()) user.requestFocus(); else pass.requestFocus();
    }

    private void logIn(EditText user, EditText pass, TextView problem, Button login) {
        // A disabled button means a request is in flight. This also stops the keyboard path, which
        // does not pass through the button.
        if (!login.isEnabled()) return;
        // The username is trimmed but the password is sent exactly as typed.
        String u = user.getText().toString().trim();
        String p = pass.getText().toString();
        if (u.isEmpty() || p.isEmpty()) {
            problem.setTextColor(BAD); problem.setText(Tr.t("Type your username and password"));
            return;
        }
        // Disabled before the request is queued, so a second tap or Enter returns at the guard
        // above.
        login.setEnabled(false); login.setText(Tr.t("Logging in…"));
        problem.setText("");
        io.execute(() -> {
            String error;
            try {
                // Runs on the io thread; the catch below takes Exception, so a JSONException from
                // put is reported the same way as a failed connection.
                Api.Result r = Api.call("POST", "/api/login",
                        new JSONObject().put("username", u).put("password", p));
                if (r.status == 200) {
                    readUser(r.body);
                    loadFarms();
                    // The user and farm flag are already loaded, so showApp can choose the
                    // starting tab.
                    ui.post(() -> { hideKeyboard(pass); showApp(); });
                    return;
                }
                // Server error text is passed through Tr.t. Without it the status goes into the
                // message, for example "Couldn't log in (403)".
                error = r.error().isEmpty() ? Tr.t("Couldn't log in (%d)", r.status)
                                            : Tr.t(r.error());
            } catch (Exception e) {
                error = Tr.t("Can't reach %s. Check the connection and try again.", SITE);
            }
            // The lambda needs an effectively final copy of the message.
            final String message = error;
            ui.post(() -> {
                // Re-enabled only on failure; success replaces the whole screen.
                login.setEnabled(true); login.setText(Tr.t("Log in"));
                problem.setTextColor(BAD); problem.setText(message);
            });
        });
    }

    private void logOut() {
        io.execute(() -> {
            // A failed logout call is ignored; the local cookies are cleared and the login form
            // shown anyway.
            try { Api.call("POST", "/api/logout", null); } catch (IOException ignored) {}
            // Kakorna i appen rensas också.
            ui.post(() -> {
                CookieManager.getInstance().removeAllCookies(null);
                // flush writes the cookie removal to storage.
                CookieManager.getInstance().flush();
                showLogin(null);
            });
        });
    }

    /**
     * Reached from mayOpen when a page navigates to /login.
     */
    private void sessionEnded() {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        showLogin(Tr.t("Your login has run out. Log in again."));
    }

    /* ============================================================
                 VÄDER • GÅRDEN • KONTOT
       ============================================================ */

    private void showApp() {
        // Built only once per session; later calls reuse the same views.
        if (appView == null) buildApp();
        show(appView);
        // FARM is the first tab when the user is on a farm, otherwise WEATHER.
        if (tab < 0) select(onAFarm ? FARM : WEATHER);
    }

    // Sidorna överst, en linje och flikraden längst ned.
    private void buildApp() {
        LinearLayout col = column();

        FrameLayout pageHost = new FrameLayout(this);
        // Zero height with weight 1 gives the page host all the height left above the rule and the
        // tab row.
        col.addView(pageHost, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        View rule = new View(this);
        rule.setBackgroundColor(LINE);
        col.addView(rule, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1));

        LinearLayout tabs = new LinearLayout(this);
        tabs.setBackgroundColor(SURFACE);
        String[] labels = { Tr.t("Weather"), Tr.t("Farm"), Tr.t("Account") };
        int[]    icons  = { R.drawable.ic_weather, R.drawable.ic_farm, R.drawable.ic_account };
        // Allocated empty; select fills a page the first time it is opened.
        pages = new FrameLayout[3]; webs = new WebView[3]; failed = new boolean[3];
        tabItems = new LinearLayout[3];

        for (int i = 0; i < 3; i++) {
            LinearLayout item = column();
            item.setGravity(Gravity.CENTER);
            item.setPadding(0, dp(8), 0, dp(8));
            item.setContentDescription(labels[i]);

            ImageView ic = new ImageView(this);
            ic.setImageResource(icons[i]);
            item.addView(ic, new LinearLayout.LayoutParams(dp(24), dp(24)));

            TextView tv = text(labels[i], 12, MUTED, false);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(0, dp(3), 0, 0);
            item.addView(tv);

            final int idx = i;
            item.setOnClickListener(v -> {
                // Tapping the open tab reloads its web view. Account and the not-on-a-farm view
                // have none, so they fall through to select, which only recolours.
                if (tab == idx) { WebView w = webs[idx]; if (w != null) { w.reload(); return; } }
                select(idx);
            });
            tabItems[i] = item;
            tabs.addView(item, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            FrameLayout page = new FrameLayout(this);
            // Every page starts hidden; select shows one.
            page.setVisibility(View.GONE);
            pageHost.addView(page, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            pages[i] = page;
        }
        col.addView(tabs, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        appView = col;
    }

    private void select(int which) {
        tab = which;
        FrameLayout page = pages[which];
        // Content is created only on the first visit; later visits just toggle visibility, so web
        // views keep their history and scroll position.
        if (page.getChildCount() == 0) {
            if (which == WEATHER) page.addView(web(WEATHER, "/"));
            else page.addView(which == FARM
                    ? (onAFarm ? web(FARM, "/privat/farm")
                               : notOnAFarm())
                    : account());
        }
        for (int i = 0; i < 3; i++) {
            pages[i].setVisibility(i == which ? View.VISIBLE : View.GONE);
            int c = i == which ? ACCENT : MUTED;
            ((ImageView) tabItems[i].getChildAt(0)).setImageTintList(ColorStateList.valueOf(c));
            ((TextView)  tabItems[i].getChildAt(1)).setTextColor(c);
            tabItems[i].setSelected(i == which);
        }
    }

    private void dropApp() {
        if (webs != null) for (WebView w : webs) if (w != null) {
            // Detached from its page before destroy.
            if (w.getParent() instanceof ViewGroup) ((ViewGroup) w.getParent()).removeView(w);
            w.destroy();
        }
        // tab is reset to -1 so the next showApp chooses a starting tab again.
        appView = null; pages = null; webs = null; failed = null; tabItems = null; tab = -1;
    }

    /* ---- Gården tom ----- */

    private View notOnAFarm() {
        LinearLayout box = column();
        box.setGravity(Gravity.CENTER);
        box.setPadding(dp(32), dp(32), dp(32), dp(32));
        box.addView(text(Tr.t("You're not on a farm yet"), 20, TEXT, true));
        TextView why = text(Tr.t("Ask the site owner to put you on one, then check again."), 15, MUTED, false);
        why.setGravity(Gravity.CENTER);
        why.setPadding(0, dp(8), 0, dp(20));
        box.addView(why);

        Button again = button(Tr.t("Check again"), true);
        again.setOnClickListener(v -> io.execute(() -> {
            // Runs the blocking lookup on the io thread, then posts the outcome to the main
            // thread.
            loadFarms();
            ui.post(() -> {
                // pages is null if the app was dropped, for example by logging out, while the
                // lookup ran.
                if (onAFarm && pages != null) {
                    // The placeholder is the page's only child and is replaced by the farm web
                    // view.
                    pages[FARM].removeAllViews();
                    pages[FARM].addView(web(FARM, "/privat/farm"));
                } else {
                    Toast.makeText(this, Tr.t("Still not on a farm"), Toast.LENGTH_SHORT).show();
                }
            });
        }));
        box.addView(again);
        return box;
    }

    /* ---- Konto: vem, språket — och ut -------- */

    private View account() {
        LinearLayout col = column();
        col.setPadding(dp(24), dp(32), dp(24), dp(24));

        col.addView(text(Tr.t("Logged in as"), 13, MUTED, false));
        // Falls back to the username when there is no display name.
        TextView name = text(displayName.isEmpty() ? username : displayName, 24, TEXT, true);
        name.setPadding(0, dp(4), 0, 0);
        col.addView(name);
        col.addView(text("@" + username, 14, DIM, false));

        boolean sv = "sv".equals(Tr.lang);
        col.addView(text(Tr.t("Language"), 13, MUTED, false), fullWidth(dp(28)));
        // Switching language keeps the current unit choice from Tr.englishUnits.
        col.addView(segmented(new String[]{ "Svenska", "English" },
                sv ? 0 : 1, i -> choose(i == 0 ? "sv" : "en", Tr.englishUnits(this))),
                fullWidth(dp(8)));
        // Enheterna väljs bara när språket är engelska.
        if (!sv) {
            col.addView(text(Tr.t("Units"), 13, MUTED, false), fullWidth(dp(18)));
            col.addView(segmented(new String[]{ "Imperial", "Metric" },
                    "imperial".equals(Tr.units) ? 0 : 1,
                    i -> choose("en", i == 0 ? "imperial" : "metric")), fullWidth(dp(8)));
            // A one-line summary of what the chosen unit system shows.
            TextView unitsHere = text("imperial".equals(Tr.units)
                    ? "°F · mph · inches · feet and acres"
                    : "°C · m/s · mm · metres and hectares", 13, DIM, false);
            unitsHere.setPadding(0, dp(6), 0, 0);
            col.addView(unitsHere);
        }

        Button out = button(Tr.t("Log out"), false);
        out.setOnClickListener(v -> logOut());
        col.addView(out, fullWidth(dp(28)));

        TextView about = text(Tr.t("Cattleplan %s · the weather and the farm from %s",
                Config.VERSION, SITE), 13, DIM, false);
        about.setPadding(0, dp(24), 0, 0);
        col.addView(about);
        return col;
    }

    /* ---- WebView ----------------------------------------------------- */

    private WebView web(int which, String path) {
        WebView web = new WebView(this);
        web.setBackgroundColor(BG); // tom yta har appens färg
        WebSettings ws = web.getSettings();
        // JavaScript and DOM storage are on; file and content URLs are off.
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setGeolocationEnabled(true);
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(false);
        ws.setMediaPlaybackRequiresUserGesture(true);
        // Appends an app marker to the default user agent.
        ws.setUserAgentString(ws.getUserAgentString() + " FarmManagerApp/" + Config.VERSION);
        // This view refuses third-party cookies.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // Returning true cancels the navigation, so only addresses mayOpen approves load
                // here.
                return !mayOpen(req.getUrl());
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Cleared at every page start so onPageFinished can remove an old error overlay.
                if (failed != null) failed[which] = false;
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                // Only a failed main page shows the overlay; failing images or scripts are
                // ignored.
                if (req.isForMainFrame() && failed != null) { failed[which] = true; offline(which); }
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // Example: an error adds the overlay as child 1, Try again reloads, the start
                // clears failed, and finishing removes the overlay. If the reload fails again,
                // failed is set and the overlay stays.
                if (failed != null && !failed[which] && pages != null
                        && pages[which].getChildCount() > 1)
                    pages[which].removeViewAt(1); // felrutan ligger ovanpå sidan
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                    GeolocationPermissions.Callback cb) {
                askLocation(origin, cb);
            }
            // <input type=file>
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb,
                    FileChooserParams params) {
                // The page's file input opens the photo chooser.
                return pickPhoto(cb);
            }
            // Sidans alert och confirm visas som dialoger.
            @Override
            public boolean onJsConfirm(WebView view, String url, String msg, JsResult result) {
                return pageDialog(msg, result, true);
            }
            @Override
            public boolean onJsAlert(WebView view, String url, String msg, JsResult result) {
                return pageDialog(msg, result, false);
            }
        });
        // Stored before loading so back(), retry and tab reload can find it.
        webs[which] = web;
        // Tr.query() is joined with "?" or "&". For example "/" becomes "/?" plus the query, while
        // "/a?x=1" gets "&".
        web.loadUrl(Config.BASE + path + (path.contains("?") ? "&" : "?") + Tr.query());
        return web;
    }

    /** Laddas här, eller öppnas utanför appen? */
    private boolean mayOpen(Uri uri) {
        Uri home = Uri.parse(Config.BASE);
        // Scheme, host and port must all match the home address. getPort is -1 when no port is
        // written, so an explicit :443 counts as foreign.
        if (!home.getScheme().equals(uri.getScheme()) || !home.getHost().equals(uri.getHost())
                || home.getPort() != uri.getPort()) {
            openInBrowser(uri);
            return false;
        }
        // An empty or missing path counts as "/".
        String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
        // Only these two paths load inside the app.
        if (path.equals("/") || path.equals("/privat/farm")) return true;

        // /login means the site's session is gone. The handling is posted because sessionEnded
        // destroys this very web view, which must not happen inside its own callback.
        if (path.equals("/login")) { ui.post(this::sessionEnded); return false; }
        Toast.makeText(this, Tr.t("That part of %s isn't in the app", SITE), Toast.LENGTH_SHORT).show();
        return false;
    }

    private void offline(int which) {
        // Skips when the app has been dropped or an overlay already sits above the web view.
        if (pages == null || pages[which].getChildCount() > 1) return;
        LinearLayout box = column();
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(BG);
        box.setPadding(dp(32), dp(32), dp(32), dp(32));
        box.addView(text(Tr.t("No connection"), 20, TEXT, true));
        TextView why = text(Tr.t("Can't reach %s right now.", SITE), 15, MUTED, false);
        why.setPadding(0, dp(8), 0, dp(20));
        box.addView(why);
        Button retry = button(Tr.t("Try again"), true);
        retry.setOnClickListener(v -> { WebView w = webs == null ? null : webs[which]; if (w != null) w.reload(); });
        box.addView(retry);
        // Clickable, so taps on the overlay are not passed to the page below.
        box.setClickable(true); // klick når inte sidan under
        pages[which].addView(box, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /* ---- Utåt: länkar, positionen och foton ---------- */

    private void openInBrowser(Uri uri) {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme();
        // Only these four schemes are handed to other apps; anything else, including a missing
        // scheme, is dropped silently.
        if (!scheme.equals("https") && !scheme.equals("http")
                && !scheme.equals("mailto") && !scheme.equals("tel")) return;
        try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
        catch (ActivityNotFoundException e) {
            Toast.makeText(this, Tr.t("No app can open that link"), Toast.LENGTH_SHORT).show();
        }
    }

    private void askLocation(String origin, GeolocationPermissions.Callback cb) {
        // Either fine or coarse permission is enough.
        boolean has = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        // The last argument false means the grant is not remembered, so the page is asked again
        // next time.
        if (has) { cb.invoke(origin, true, false); return; }
        // Saved for onRequestPermissionsResult to answer.
        geoOrigin = origin; geoCallback = cb;
        requestPermissions(new String[]{
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION }, ASK_LOCATION);
    }

    private boolean pageDialog(String message, JsResult result, boolean cancellable){
        // Returning false leaves the dialog to WebView's default handling.
        if (isFinishing()) return false; // skärmen tog redan slut

        AlertDialog.Builder dialog = new AlertDialog.Builder(this,
                        android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setMessage(message)
                .setPositiveButton(Tr.t("OK"), (d, w) -> result.confirm())
                .setOnCancelListener(d -> result.cancel());
        // Only confirm gets a Cancel button; an alert has just OK.
        if (cancellable)
            dialog.setNegativeButton(Tr.t("Cancel"), (d, w) -> result.cancel());
        dialog.show();
        return true;
    }

    // Foto från galleriet eller filer, med kameran som extra val.
    private boolean pickPhoto(ValueCallback<Uri[]> callback) {
        if (photoCallback != null) photoCallback.onReceiveValue(null); // en tidigare väljare avslutas utan foto
        photoCallback = callback;
        PhotoProvider.file(this).delete(); // bara ett nytt kamerafoto ger en fil med innehåll

        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        // Only images are offered from the gallery and files.
        pick.setType("image/*");
        Intent chooser = Intent.createChooser(pick, Tr.t("Add a photo"));

        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera is offered only when some app can handle a capture.
        if (camera.resolveActivity(getPackageManager()) != null) {
            Uri out = PhotoProvider.uri();
            camera.putExtra(MediaStore.EXTRA_OUTPUT, out);
            // The ClipData and flags grant the camera app write access to the output Uri.
            camera.setClipData(ClipData.newRawUri("", out));
            camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                          | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The camera appears as an extra entry beside the file pickers.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ camera });
        }
        try { startActivityForResult(chooser, PICK_PHOTO); return true; }
        catch (ActivityNotFoundException e) {
            // Cleared because no chooser is showing; false tells WebView the request was not
            // handled.
            photoCallback = null;
            Toast.makeText(this, Tr.t("No app can open that link"), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Other request codes go to the default handling.
        if (request != PICK_PHOTO) { super.onActivityResult(request, result, data); return; }
        ValueCallback<Uri[]> cb = photoCallback;
        // Cleared before answering so each callback is answered only once.
        photoCallback = null;
        if (cb == null) return;

        File shot = PhotoProvider.file(this);
        Uri[] uris = null;
        // Any result other than OK answers with null, which cancels the page's file input.
        if (result == RESULT_OK) {
            // kamerans foto
            if (shot.length() > 0) uris = new Uri[]{ PhotoProvider.uri() };
            // valt i galleriet eller bland filerna
            else if (data != null && data.getData() != null) uris = new Uri[]{ data.getData() };
            // eller bara i ClipData, alla valda
            else if (data != null && data.getClipData() != null
                    && data.getClipData().getItemCount() > 0) {
                uris = new Uri[data.getClipData().getItemCount()];
                for (int i = 0; i < uris.length; i++) uris[i] = data.getClipData().getItemAt(i).getUri();
            }
        }
        // WebView takes null as no file chosen.
        cb.onReceiveValue(uris);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] perms, int[] results) {
        // Only answered while a prompt is waiting; a repeated result finds geoCallback null.
        if (request == ASK_LOCATION && geoCallback != null) {
            boolean ok = false;
            // Granted if either permission was granted, for example coarse only.
            for (int r : results) ok |= r == PackageManager.PERMISSION_GRANTED;
            geoCallback.invoke(geoOrigin, ok, false);
            geoCallback = null;
        }
    }

    /** Tillbaka bläddrar först i WebViewn, sedan stängs appen. */
    private void back() {
        // With no app built, no tab, or the Account tab, which has no web view, web is null and
        // back closes the activity.
        WebView web = (webs == null || tab < 0) ? null : webs[tab];
        if (web != null && web.canGoBack()) web.goBack(); else finish();
    }

    @Override
    public void onBackPressed() {
        // The same rule for versions before API 33.
        WebView web = (webs == null || tab < 0) ? null : webs[tab];
        if (web != null && web.canGoBack()) web.goBack(); else super.onBackPressed();
    }

    /* ============================================================
                    BYGGSTENAR
       ============================================================ */

    private View loading() {
        FrameLayout f = new FrameLayout(this);
        ProgressBar spin = new ProgressBar(this);
        spin.setIndeterminateTintList(ColorStateList.valueOf(ACCENT));
        f.addView(spin, new FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER));
        return f;
    }

    private void showProblem(String line, Runnable retry) {
        LinearLayout box = column();
        box.setGravity(Gravity.CENTER);
        box.setPadding(dp(32), dp(32), dp(32), dp(32));
        box.addView(text("Cattleplan", 22, TEXT, true));
        TextView why = text(line, 15, MUTED, false);
        why.setGravity(Gravity.CENTER);
        why.setPadding(0, dp(8), 0, dp(20));
        box.addView(why);
        Button b = button(Tr.t("Try again"), true);
        b.setOnClickListener(v -> retry.run());
        box.addView(b);
        show(box);
    }

    private void show(View v) {
        // The root always has one child, the current screen.
        root.removeAllViews();
        root.addView(v, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.requestApplyInsets(); // insatserna ska nå den nya vyn
    }

    private int dp(float value) {
        // Rounded to whole pixels; for example 28 dp at density 2.625 is 73.5, which rounds to 74.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }

    private LinearLayout column() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        return col;
    }

    private LinearLayout.LayoutParams fullWidth(int top) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = top;
        return lp;
    }

    private TextView text(String s, float sp, int color, boolean bold) {
        TextView tv = new TextView(this);
        tv.setText(s);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(color);
        if (bold) tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return tv;
    }

    private GradientDrawable rounded(int fill, int stroke) {
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(dp(6));
        g.setColor(fill);
        // A stroke of 0 means no border; a fill of 0 is transparent, as on the secondary button.
        if (stroke != 0) g.setStroke(dp(1), stroke);
        return g;
    }

    private EditText field(String hint, int inputType) {
        EditText f = new EditText(this);
        f.setHint(hint);
        f.setSingleLine(true);
        f.setInputType(inputType);
        f.setTypeface(Typeface.DEFAULT);
        f.setTextColor(TEXT); f.setHintTextColor(DIM);
        f.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        f.setPadding(dp(14), dp(13), dp(14), dp(13));
        // Fokuserat fält får accentfärgad ram.
        StateListDrawable bg = new StateListDrawable();
        // A StateListDrawable uses the first state that matches, so the focused state must come
        // before the empty catch-all.
        bg.addState(new int[]{ android.R.attr.state_focused }, rounded(FIELD, ACCENT));
        bg.addState(new int[]{}, rounded(FIELD, LINE));
        f.setBackground(bg);
        return f;
    }

    private Button button(String label, boolean primary) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        b.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Primary is dark text on an accent fill; secondary is red text with a red border and a
        // transparent fill.
        b.setTextColor(primary ? INK : BAD);
        b.setBackground(primary ? rounded(ACCENT, 0) : rounded(0, BAD));
        // Removes the default press elevation animation.
        b.setStateListAnimator(null);
        b.setPadding(dp(18), dp(12), dp(18), dp(12));
        return b;
    }

    /** Sparar språk och enheter och bygger om flikarna med Konto öppet. */
    private void choose(String language, String units) {
        Tr.save(this, language, units);
        // Web views are destroyed so they reload with the new Tr.query(). showApp then sees tab -1
        // and opens its starting tab before select switches to Account.
        dropApp();
        showApp();
        select(ACCOUNT);
    }

    /** En knapprad där ett val är markerat. */
    private LinearLayout segmented(String[] options, int picked,
                                   IntConsumer pick) {
        LinearLayout row = new LinearLayout(this);
        row.setBackground(rounded(FIELD, LINE));
        row.setPadding(dp(3), dp(3), dp(3), dp(3));
        for (int i = 0; i < options.length; i++) {
            // The picked option is bold dark text on an accent background; the others are muted.
            TextView b = text(options[i], 15, i == picked ? INK : MUTED, i == picked);
            b.setGravity(Gravity.CENTER);
            b.setPadding(dp(10), dp(10), dp(10), dp(10));
            if (i == picked) b.setBackground(rounded(ACCENT, 0));
            b.setSelected(i == picked);
            b.setClickable(true);
            final int idx = i;
            // Tapping the already picked option does nothing.
            b.setOnClickListener(v -> { if (idx != picked) pick.accept(idx); });
            row.addView(b, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        return row;
    }

    private void hideKeyboard(View anchor) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Closes the keyboard that belongs to the anchor's window.
        if (imm != null) imm.hideSoftInputFromWindow(anchor.getWindowToken(), 0);
    }
}
