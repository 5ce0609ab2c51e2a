/*
 * Builds the keyboard app's settings screen entirely in code, with no layout files, and stores
 * every choice in the private "p" preferences. onCreate lays out a root frame holding a content
 * area and a floating bottom navigation bar; show() swaps one of four page builders into the
 * content area and slides the indicator. Each control writes its preference as soon as it changes.
 * The themes page opens a full-screen designer overlay on top of the root, which picks a gallery
 * photo, previews it and saves it as a numbered design. The animScale field scales every animation
 * duration, and the splash overlay only runs on a fresh start.
 */
package com.velsaza.foxkeyboard;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most views are rebuilt from scratch each time a page is shown, so the widgets always read their
 * current values back from sp.
 */
public class SettingsActivity extends Activity {

    /**
     * Screen density read in onCreate; dpToPx and round() depend on it, so nothing may build views
     * before onCreate sets it.
     */
    float density;
    /**
     * Rounds to the nearest pixel instead of truncating, e.g. 10 dp at density 2.75 gives 27.5 +
     * 0.5 = 28 px.
     */
    int dpToPx(float dp) { return (int) (dp * density + 0.5f); }
    /**
     * Multiplies by the speed factor, e.g. a 320 ms page slide becomes 192 ms at 0.6 and 0 ms when
     * animations are off.
     */
    long scaledDuration(long ms) { return (long) (ms * animScale); }
    float animScale = 1f;   // 0 off, 0.6 fast, 1 normal, 1.6 slow

    /**
     * Preferences file shared by every control; each write uses apply(), so saving never blocks
     * the UI thread.
     */
    SharedPreferences sp;
    /**
     * content holds the visible page plus any page still fading out. designer is non-null only
     * while the design overlay is open.
     */
    FrameLayout root, content, designer;
    LinearLayout navRow;
    View ind;
    /**
     * Width of the nav bar in pixels, captured once after the bar is laid out.
     */
    float navW;
    /**
     * Index of the page currently shown; show() sets it before building the page, and nav taps
     * compare against it to pick the slide direction.
     */
    int tab = 0;
    /**
     * Filled by buildNav so that show() can dim the labels and icons of every tab except the
     * selected one.
     */
    TextView[] navT = new TextView[4];
    ImageView[] navI = new ImageView[4];

    // palette
    static final int BASE  = 0xFF0B0C10; // near-black background
    static final int ACC   = 0xFFF87171; // red accent
    static final int LT    = 0xFFFCA5A5; // lighter red highlight

    // ---------- primitives ----------
    GradientDrawable glass(float r) {
        // Frosted panel used behind most groups: a faint white diagonal gradient with a 1 dp light
        // border, with the radius given in dp.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0x29FFFFFF, 0x0DFFFFFF});
        g.setCornerRadius(dpToPx(r)); g.setStroke(dpToPx(1), 0x33FFFFFF); return g;
    }
    /**
     * Red-tinted version of glass() that marks selected chips, buttons and highlights.
     */
    GradientDrawable accent(float r) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0x99F87171, 0x60FCA5A5});
        g.setCornerRadius(dpToPx(r)); g.setStroke(dpToPx(1), 0x55FFFFFF); return g;
    }
    /**
     * Text size is in sp, because setTextSize(float) defaults to scaled pixels.
     */
    TextView makeTextView(String t, float size, int color, boolean bold) {
        TextView tv = new TextView(this);
        tv.setText(t); tv.setTextSize(size); tv.setTextColor(color);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD); return tv;
    }
    /**
     * Width and height are passed through unchanged, so callers pass pixels or
     * MATCH_PARENT/WRAP_CONTENT, while the top margin is in dp.
     */
    LinearLayout.LayoutParams marginParams(int w, int h, float dpTop) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h); p.topMargin = dpToPx(dpTop); return p;
    }

    /**
     * The order matters: density and sp must exist before any view is built, and animScale must be
     * read before show() and splash() compute durations.
     */
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s); density = getResources().getDisplayMetrics().density;
        // Sounds is initialised here so that the settings page can play previews straight away.
        sp = getSharedPreferences("p", MODE_PRIVATE); Sounds.init(this);
        // The stored index maps to a speed factor; the default 2 gives 1f, so durations are
        // unscaled.
        animScale = new float[]{0f, 0.6f, 1f, 1.6f}[sp.getInt("anim", 2)];
        getWindow().setStatusBarColor(BASE); getWindow().setNavigationBarColor(BASE);
        root = new FrameLayout(this); root.setBackgroundColor(BASE);
        // soft accent glow at top for depth
        View glow = new View(this);
        glow.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x33F87171, 0x00000000}));
        root.addView(glow, new FrameLayout.LayoutParams(MATCH_PARENT, dpToPx(360)));
        content = new FrameLayout(this); root.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        // Page 0 is shown with direction 0, so the first page appears without a slide.
        buildNav(); show(0, 0); setContentView(root);
        // A null bundle means a fresh launch rather than a recreation, for example after rotation,
        // so the splash plays only once per launch.
        if (s == null) splash();
    }

    // ---------- generic widgets ----------
    View label(String t) { TextView tv = makeTextView(t.toUpperCase(), 10.5f, 0x80FFFFFF, true);
        // The extra bottom padding separates the caption from the group below it, and the 16 dp
        // top margin spaces the sections apart.
        tv.setLetterSpacing(0.12f); tv.setPadding(dpToPx(4),0,0,dpToPx(7));
        tv.setLayoutParams(marginParams(MATCH_PARENT,WRAP_CONTENT,16)); return tv; }
    /**
     * Vertical glass card that holds rows; the narrow vertical padding lets each row's own padding
     * set the spacing.
     */
    LinearLayout group() { LinearLayout g = new LinearLayout(this); g.setOrientation(LinearLayout.VERTICAL);
        g.setBackground(glass(16)); g.setPadding(dpToPx(12),dpToPx(2),dpToPx(12),dpToPx(2)); return g; }
    /**
     * Square accent tile with the icon inset 9 dp on each side, so a 38 dp box leaves a 20 dp
     * icon.
     */
    View iconBox(int ic) { FrameLayout f = new FrameLayout(this); f.setBackground(accent(12));
        ImageView im = new ImageView(this); im.setImageResource(ic); im.setPadding(dpToPx(9),dpToPx(9),dpToPx(9),dpToPx(9));
        f.addView(im, new FrameLayout.LayoutParams(dpToPx(38), dpToPx(38)));
        f.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(38), dpToPx(38))); return f; }
    /**
     * Standard settings row: icon tile, title with an optional subtitle in a weighted column, and
     * an optional control on the right.
     */
    LinearLayout row(int ic, String title, String sub, View right) {
        LinearLayout r = new LinearLayout(this); r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(0,dpToPx(11),0,dpToPx(11)); r.addView(iconBox(ic));
        LinearLayout a = new LinearLayout(this); a.setOrientation(LinearLayout.VERTICAL); a.setPadding(dpToPx(12),0,dpToPx(8),0);
        a.addView(makeTextView(title,15,0xFFFFFFFF,true));
        if (sub!=null) a.addView(makeTextView(sub,11.5f,0x80FFFFFF,false));
        // The zero width with weight 1 lets the text column take all remaining space, which pushes
        // the right-hand control to the row's end.
        r.addView(a, new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); if (right!=null) r.addView(right);
        return r; }

    /**
     * Creates a toggle that starts from the stored boolean, or from def when the key has never
     * been written.
     */
    Toggle toggle(String key, boolean def) {
        Toggle t = new Toggle(this, sp.getBoolean(key, def)); t.dur = scaledDuration(200);
        t.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(44), dpToPx(26)));
        // The lambda writes the toggle's current on state back under the same key, so the
        // preference always follows the switch.
        t.cb = () -> sp.edit().putBoolean(key, t.on).apply(); return t; }

    /**
     * Callback that receives the index of the tapped chip.
     */
    interface Pick { void on(int i); }
    /**
     * Single-choice chip grid, three per row, all equal width. Only the chip at def starts
     * highlighted, and a def outside the label range highlights none.
     */
    View chips(String[] labels, int def, Pick p) {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setBackground(glass(16)); box.setPadding(dpToPx(8),dpToPx(8),dpToPx(8),dpToPx(4));
        TextView[] vs = new TextView[labels.length]; LinearLayout r=null;
        // A new row starts at indices 0, 3, 6 and so on, so r is always set before the first chip
        // is added.
        for (int i=0;i<labels.length;i++){ if (i%3==0){ r=new LinearLayout(this); box.addView(r); }
            TextView t = makeTextView(labels[i],12.5f,0xFFFFFFFF,true); t.setGravity(Gravity.CENTER); t.setSingleLine(true);
            t.setPadding(dpToPx(4),dpToPx(9),dpToPx(4),dpToPx(9));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,WRAP_CONTENT,1);
            lp.setMargins(dpToPx(3),dpToPx(2),dpToPx(3),dpToPx(4)); t.setLayoutParams(lp); vs[i]=t;
            // A tap repaints every chip, so exactly one stays highlighted, and then reports the
            // index. Nothing is saved here; the Pick callback does that.
            r.addView(t); final int idx=i; t.setOnClickListener(v -> { for(int j=0;j<vs.length;j++) vs[j].setBackground(j==idx?accent(12):glass(12)); p.on(idx); });
        }
        // Sets the starting highlight without calling the Pick callback, so building the page
        // never writes a preference.
        for(int i=0;i<vs.length;i++) vs[i].setBackground(i==def?accent(12):glass(12));
        return box; }

    /**
     * Full-width accent button. It uses press() rather than a click listener, so it also gets the
     * shrink feedback.
     */
    View button(String text, int ic, Runnable tap) {
        LinearLayout b = new LinearLayout(this); b.setGravity(Gravity.CENTER); b.setBackground(accent(16));
        b.setPadding(0,dpToPx(14),0,dpToPx(14));
        // Passing 0 for ic leaves out the icon, as the designer's Save button does.
        if (ic!=0){ ImageView im=new ImageView(this); im.setImageResource(ic); b.addView(im,new LinearLayout.LayoutParams(dpToPx(22),dpToPx(22)));}
        TextView t = makeTextView(text,15,0xFFFFFFFF,true); t.setPadding(dpToPx(8),0,0,0); b.addView(t);
        b.setLayoutParams(marginParams(MATCH_PARENT,WRAP_CONTENT,12)); press(b,tap); return b; }
    /**
     * Makes any view shrink slightly while held and run tap on release. The listener replaces
     * click handling for that view.
     */
    void press(View v,Runnable tap){
        // Returns true for every event, so the view keeps the whole gesture and no click listener
        // on it would ever fire.
        v.setOnTouchListener((x,e)->{switch(e.getActionMasked()){
            case MotionEvent.ACTION_DOWN:x.animate().scaleX(0.96f).scaleY(0.96f).setDuration(scaledDuration(80)).start();return true;
            case MotionEvent.ACTION_UP:x.animate().scaleX(1f).scaleY(1f).setDuration(scaledDuration(120)).start();
                // The action runs only if the finger is lifted inside the view's bounds, so
                // dragging off and releasing cancels the tap.
                if(e.getX()>=0&&e.getX()<=x.getWidth()&&e.getY()>=0&&e.getY()<=x.getHeight())tap.run();return true;
            case MotionEvent.ACTION_CANCEL:x.animate().scaleX(1f).scaleY(1f).setDuration(scaledDuration(120)).start();return true;
        }return true;});
    }
    /**
     * Clips the view and its children to a rounded rectangle, which is how the logo images get
     * rounded corners.
     */
    void round(View v,float r){ v.setClipToOutline(true);
        // The radius is r times density without rounding, unlike dpToPx, and the outline takes the
        // view's current size each time it is asked.
        v.setOutlineProvider(new ViewOutlineProvider(){public void getOutline(View view,Outline o){o.setRoundRect(0,0,view.getWidth(),view.getHeight(),r*density);}}); }
    /**
     * Loads a bitmap from the APK assets; on any failure, missing file included, it returns null
     * instead of throwing.
     */
    Bitmap asset(String name){ try(InputStream in=getAssets().open(name)){return BitmapFactory.decodeStream(in);}catch(Exception e){return null;} }

    // ---------- layout shell ----------
    LinearLayout page(String title,String sub){
        // Vertical page column. The 110 dp bottom padding keeps the last item scrollable above the
        // floating nav bar.
        LinearLayout inner = new LinearLayout(this); inner.setOrientation(LinearLayout.VERTICAL);
        inner.setPadding(dpToPx(16),dpToPx(44),dpToPx(16),dpToPx(110));
        inner.addView(makeTextView(title,26,0xFFFFFFFF,true));
        if(sub!=null) inner.addView(makeTextView(sub,12.5f,0x80FFFFFF,false));
        return inner; }
    /**
     * Each page is wrapped so that long settings lists scroll; the scrollbar is hidden.
     */
    View scroll(View v){ ScrollView s=new ScrollView(this); s.setVerticalScrollBarEnabled(false); s.addView(v); return s; }

    // ---------- nav ----------
    long lastNav=0;

    /**
     * Builds the floating nav bar: a sliding accent indicator under a row of four equal tabs.
     * Everything is added to root after content, so it draws above the pages.
     */
    void buildNav(){
        FrameLayout bar=new FrameLayout(this); bar.setBackground(glass(24));
        FrameLayout.LayoutParams bl=new FrameLayout.LayoutParams(MATCH_PARENT,dpToPx(62),Gravity.BOTTOM);
        bl.setMargins(dpToPx(10),0,dpToPx(10),dpToPx(10));
        // Elevation and translationZ raise the bar above the page content in the same frame.
        bar.setElevation(dpToPx(12)); bar.setTranslationZ(dpToPx(12)); root.addView(bar,bl);
        // keep the bar above the system navigation bar
        root.setOnApplyWindowInsetsListener((v,insets)->{bl.bottomMargin=dpToPx(10)+insets.getStableInsetBottom();bar.setLayoutParams(bl);return insets;});
        // Asks for insets at once so that the listener above runs and sets the bottom margin on
        // first layout.
        root.requestApplyInsets();
        ind=new View(this); ind.setBackground(accent(18));
        // The indicator starts with zero width; its real width is set in the post() below, once
        // the bar has a measured size.
        bar.addView(ind,new FrameLayout.LayoutParams(0,dpToPx(52),Gravity.CENTER_VERTICAL));
        navRow=new LinearLayout(this); bar.addView(navRow,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        String[] names={"Home","Themes","Settings","Contact"};
        int[] icons={R.drawable.ic_home,R.drawable.ic_kb,R.drawable.ic_gear,R.drawable.ic_chat};
        for(int i=0;i<4;i++){
            LinearLayout it=new LinearLayout(this); it.setOrientation(LinearLayout.VERTICAL); it.setGravity(Gravity.CENTER);
            ImageView im=new ImageView(this); im.setImageResource(icons[i]); it.addView(im,new LinearLayout.LayoutParams(dpToPx(22),dpToPx(22)));
            TextView t=makeTextView(names[i],10.5f,0x80FFFFFF,false); it.addView(t);
            navT[i]=t; navI[i]=im; navRow.addView(it,new LinearLayout.LayoutParams(0,MATCH_PARENT,1));
            final int idx=i;
            // Taps on the current tab are ignored, and switches closer than 300 ms apart are
            // dropped, so rapid taps cannot stack page transitions.
            it.setOnClickListener(v->{long now=System.currentTimeMillis(); int cur=tab;
                // The direction is +1 when moving to a tab on the right and -1 to the left, which
                // decides which way the new page slides in.
                if(idx!=cur&&now-lastNav>300){lastNav=now;show(idx,idx>cur?1:-1);}});
        }
        // size the sliding indicator once the bar has been measured
        bar.post(()->{navW=bar.getWidth();
            // Each tab gets a quarter of the bar minus 5 dp of inset per side, e.g. a 1000 px bar
            // at density 3 gives (1000 - 30) / 4 = 242 px.
            FrameLayout.LayoutParams il=(FrameLayout.LayoutParams)ind.getLayoutParams();
            il.width=(int)((navW-dpToPx(10))/4f); il.leftMargin=dpToPx(5); ind.setLayoutParams(il);
            // Jumps straight to the current tab, because show() skipped moving the indicator while
            // its width was still 0.
            ind.setTranslationX(tab*il.width);});
    }

    /**
     * Replaces the visible page with page t, sliding in from the side given by dir; a dir of 0, or
     * animations off, swaps at once.
     */
    void show(int t,int dir){
        // drop pages still fading out, keep only the newest one
        for(int i=content.getChildCount()-2;i>=0;i--){content.getChildAt(i).animate().cancel();content.removeViewAt(i);}
        // tab is set before the page is built, so the builders and later nav taps already see the
        // new index.
        tab=t;
        // After the cleanup loop, at most one child is left, the previous page, which becomes the
        // one to fade out.
        View old=content.getChildCount()>0?content.getChildAt(content.getChildCount()-1):null;
        if(old!=null) old.animate().cancel();
        // Any index other than 0, 1 or 2 builds the contact page.
        View v = t==0?pageHome():(t==1?pageThemes():(t==2?pageSettings():pageContact()));
        content.addView(v,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        // The new page starts 40 dp off to the side and fades in over 320 ms, scaled, while the
        // old page moves 30 dp the other way and is removed when its fade ends.
        if(dir!=0&&animScale>0){
            v.setAlpha(0f); v.setTranslationX(dpToPx(40)*dir);
            v.animate().alpha(1f).translationX(0).setDuration(scaledDuration(320)).start();
            // The old page is removed in the end action, so a new show() that arrives during the
            // fade finds it still in content and cleans it up.
            if(old!=null) old.animate().alpha(0f).translationX(-dir*dpToPx(30)).setDuration(scaledDuration(220)).withEndAction(()->content.removeView(old)).start();
        } else if(old!=null) content.removeView(old);
        // Selected tab text is fully white and its icon fully opaque; the others are
        // half-transparent.
        for(int i=0;i<4;i++){navT[i].setTextColor(i==t?0xFFFFFFFF:0x80FFFFFF);navI[i].setAlpha(i==t?1f:0.55f);}
        // Skipped until the indicator has been measured; the post() in buildNav handles that first
        // position instead.
        if(ind.getLayoutParams().width>0) ind.animate().translationX(t*ind.getLayoutParams().width).setDuration(scaledDuration(380)).start();
    }

    // ---------- home ----------
    View pageHome(){
        // Home page: a welcome card with the current theme name, setup steps for enabling the
        // keyboard, a field for typing, and shortcuts to the other tabs.
        LinearLayout p=page("Cap Keyboard","Home");
        LinearLayout hero=new LinearLayout(this); hero.setGravity(Gravity.CENTER_VERTICAL); hero.setBackground(glass(16));
        hero.setPadding(dpToPx(16),dpToPx(16),dpToPx(16),dpToPx(16)); hero.setLayoutParams(marginParams(MATCH_PARENT,WRAP_CONTENT,14));
        ImageView logo=new ImageView(this); logo.setImageBitmap(asset("applogo.jpg")); logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        round(logo,18); hero.addView(logo,new LinearLayout.LayoutParams(dpToPx(64),dpToPx(64)));
        LinearLayout ht=new LinearLayout(this); ht.setOrientation(LinearLayout.VERTICAL); ht.setPadding(dpToPx(14),0,0,0);
        ht.addView(makeTextView("Welcome, Alex",16,0xFFFFFFFF,true));
        // Theme codes below 100 are built-in indices, and codes from 100 up are user designs. The
        // name falls back to the first built-in theme when a design cannot be loaded.
        int cur=sp.getInt("theme",0); String name=Theme.ALL[0].name;
        // For example, code 102 asks Designs for saved design index 2.
        if(cur>=100){Theme th=Designs.get(this,cur-100); if(th!=null) name=th.name;}
        else name=Theme.ALL[Math.min(cur,Theme.ALL.length-1)].name;
        TextView badge=makeTextView("Theme: "+name,11,0xFFFFFFFF,true); badge.setBackground(accent(10));
        badge.setPadding(dpToPx(10),dpToPx(3),dpToPx(10),dpToPx(3)); ht.addView(badge,marginParams(WRAP_CONTENT,WRAP_CONTENT,4));
        hero.addView(ht); p.addView(hero);

        p.addView(label("Get started")); LinearLayout g=group();
        LinearLayout enable=row(R.drawable.ic_lock,"Enable keyboard","Step 1, open Android settings",makeTextView("\u203a",18,0x99FFFFFF,false));
        // Opens the system screen for input method settings, where the user enables the keyboard.
        press(enable,()->startActivity(new Intent("android.settings.INPUT_METHOD_SETTINGS")));
        LinearLayout pick=row(R.drawable.ic_swap,"Switch to Cap Keyboard","Step 2, pick it as your keyboard",makeTextView("\u203a",18,0x99FFFFFF,false));
        // Shows the system input-method picker, where the user makes this keyboard active.
        press(pick,()->((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showInputMethodPicker());
        g.addView(enable); g.addView(pick); p.addView(g);

        EditText e=new EditText(this); e.setHint("Tap here to try typing..."); e.setHintTextColor(0x66FFFFFF); e.setTextColor(0xFFFFFFFF);
        e.setBackground(glass(14)); e.setPadding(dpToPx(14),dpToPx(13),dpToPx(14),dpToPx(13)); e.setTextSize(14f);
        p.addView(e,marginParams(MATCH_PARENT,WRAP_CONTENT,10));

        p.addView(label("Go to")); LinearLayout go=new LinearLayout(this);
        String[] names={"Themes","Settings","Contact"};
        int[] icons={R.drawable.ic_kb,R.drawable.ic_gear,R.drawable.ic_chat};
        int[] tabs={1,2,3};
        for(int i=0;i<3;i++){
            final int target=tabs[i];
            LinearLayout c=new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setGravity(Gravity.CENTER);
            c.setBackground(accent(18)); c.setPadding(0,dpToPx(18),0,dpToPx(18));
            ImageView im=new ImageView(this); im.setImageResource(icons[i]); c.addView(im,new LinearLayout.LayoutParams(dpToPx(30),dpToPx(30)));
            TextView t=makeTextView(names[i],13,0xFFFFFFFF,true); t.setPadding(0,dpToPx(8),0,0); c.addView(t);
            // The direction is recomputed from tab at tap time, so a shortcut slides the same way
            // a nav tap to that tab would.
            press(c,()->show(target,target>tab?1:-1));
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1);
            // Outer cards get no outside margin, and neighbours share a 10 dp gap split 5 dp on
            // each side.
            lp.setMargins(dpToPx(i==0?0:5),0,dpToPx(i!=2?5:0),0); go.addView(c,lp);
        }
        p.addView(go);
        // Returned inside a ScrollView, so show() adds the scroll container to content rather than
        // the page itself.
        return scroll(p);
    }

    // ---------- test boxes ----------
    // boxes for trying out settings; their text is cleared in onPause
    ArrayList<EditText> tests = new ArrayList<>();
    /**
     * Creates a sample input field and records it in tests, so that leaving the activity can wipe
     * what was typed.
     */
    View testBox(){
        EditText e = new EditText(this); e.setHint("Try it here. Text clears when you leave");
        e.setHintTextColor(0x66FFFFFF); e.setTextColor(0xFFFFFFFF); e.setBackground(glass(14));
        e.setPadding(dpToPx(14),dpToPx(12),dpToPx(14),dpToPx(12)); e.setTextSize(14f);
        e.setLayoutParams(marginParams(MATCH_PARENT,WRAP_CONTENT,8)); tests.add(e); return e; }
    /**
     * Empties every box recorded so far, including boxes from pages already replaced.
     */
    void clearTests(){ for(EditText e:tests) e.setText(""); }
    /**
     * Cleared before super.onPause, so the text is gone before the activity leaves the foreground.
     */
    @Override protected void onPause(){ clearTests(); super.onPause(); }

    // seekbar that saves to a pref. offset is subtracted when showing
    // the stored value and added back when saving
    View slider(String key, int max, int def, int offset){
        // For example, kvis stored as 60 with offset 20 shows progress 40, and dragging to 80
        // saves 100.
        SeekBar s = new SeekBar(this); s.setMax(max); s.setProgress(sp.getInt(key, def) - offset);
        s.setProgressTintList(ColorStateList.valueOf(ACC)); s.setThumbTintList(ColorStateList.valueOf(0xFFFFFFFF));
        s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            // Only user drags are saved, so setting the initial progress never writes the
            // preference.
            public void onProgressChanged(SeekBar b,int p,boolean u){ if(u) sp.edit().putInt(key,p+offset).apply(); }
            public void onStartTrackingTouch(SeekBar b){} public void onStopTrackingTouch(SeekBar b){}
        });
        s.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(150), WRAP_CONTENT)); return s; }

    /**
     * Settings page: per-key sound choices, vibration, touch and look options and effects. Each
     * control writes its own key as soon as it changes, and test boxes let the user try the
     * keyboard in place.
     */
    View pageSettings(){
        LinearLayout p = page("Settings","Offline. No internet. No permissions.");

        p.addView(label("Tap sound")); LinearLayout g=group();
        g.addView(row(R.drawable.ic_sound,"Tap sound","Play a sound on each key",toggle("snd_on",true)));
        // Volume is stored as 0 to 100, default 60, and is divided by 100 wherever a sound is
        // played.
        SeekBar vol=new SeekBar(this);vol.setMax(100);vol.setProgress(sp.getInt("snd_vol",60));
        vol.setProgressTintList(ColorStateList.valueOf(ACC));vol.setThumbTintList(ColorStateList.valueOf(0xFFFFFFFF));
        vol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            public void onProgressChanged(SeekBar b,int v,boolean u){if(u)sp.edit().putInt("snd_vol",v).apply();}
            public void onStartTrackingTouch(SeekBar b){}
            // Releasing the slider plays the letter-key sound at the new volume, so the user hears
            // the level they chose.
            public void onStopTrackingTouch(SeekBar b){Sounds.play(SettingsActivity.this,sp.getInt("snd_l",0),b.getProgress()/100f);}});
        vol.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(150),WRAP_CONTENT));
        g.addView(row(R.drawable.ic_vib,"Volume",null,vol)); p.addView(g);

        p.addView(testBox());

        String[] names=Sounds.NAMES; int n=names.length;
        // The letter-sound choices are every sound name plus a final "None", so with n names
        // "None" sits at index n.
        p.addView(label("Letter keys")); String[] l1=new String[n+1]; System.arraycopy(names,0,l1,0,n); l1[n]="None";
        // Negative stored values mean no sound and highlight "None"; tapping it stores -2. A real
        // sound is previewed straight after it is chosen.
        int a=sp.getInt("snd_l",0); p.addView(chips(l1, a<0?n:a, i->{int v=i==n?-2:i;sp.edit().putInt("snd_l",v).apply();if(v>=0)Sounds.play(this,v,sp.getInt("snd_vol",60)/100f);}));

        p.addView(label("Spacebar")); String[] l2=new String[n+2]; l2[0]="Same as letters"; System.arraycopy(names,0,l2,1,n); l2[n+1]="None";
        // The spacebar list has one more entry at the front: -1 means "Same as letters" (position
        // 0), -2 means "None" (position n+1), and sound b sits at b+1. The default is sound 6.
        int b=sp.getInt("snd_s",6); int pos=b==-1?0:(b==-2?n+1:b+1);
        // Reverses that mapping, e.g. with 8 names tapping position 3 saves 2 and position 9 saves
        // -2. Only real sounds, 0 and up, are previewed.
        p.addView(chips(l2,pos,i->{int v=i==0?-1:(i==n+1?-2:i-1);sp.edit().putInt("snd_s",v).apply();if(v>=0)Sounds.play(this,v,sp.getInt("snd_vol",60)/100f);}));

        p.addView(label("Delete and Enter")); int c=sp.getInt("snd_d",2);
        // Uses the letter list and encoding, with sound 2 as the default.
        p.addView(chips(l1,c<0?n:c,i->{int v=i==n?-2:i;sp.edit().putInt("snd_d",v).apply();if(v>=0)Sounds.play(this,v,sp.getInt("snd_vol",60)/100f);}));

        p.addView(label("Typing")); LinearLayout g2=group();
        g2.addView(row(R.drawable.ic_vib,"Key vibration","Small tap on each key", toggle("vib",true)));
        p.addView(g2);

        p.addView(label("Touch sensitivity")); LinearLayout gs=group();
        // Range 0 to 100 with no offset, default 40.
        gs.addView(row(R.drawable.ic_vib,"Sensitivity","Higher = easier to hit keys, fewer missed letters", slider("ksens",100,40,0)));
        p.addView(gs);
        p.addView(testBox());

        p.addView(label("Keyboard look"));
        p.addView(chips(new String[]{"Default","Serif","Mono","Light","Condensed","Casual","Bold"}, sp.getInt("kfont",0), i->sp.edit().putInt("kfont",i).apply()));
        p.addView(label("Arabic font"));
        p.addView(chips(new String[]{"Default","Cairo Light","Amiri","Tajawal Light","Reem Kufi","Lateef","Naskh","El Messiri","Harmattan"}, sp.getInt("kar",0), i->sp.edit().putInt("kar",i).apply()));
        p.addView(testBox());
        LinearLayout gt=group();
        gt.addView(row(R.drawable.ic_kb,"Transparency","Keys and keyboard background", slider("ktrans",100,0,0)));
        p.addView(gt, marginParams(MATCH_PARENT,WRAP_CONTENT,8));
        p.addView(testBox());

        p.addView(label("Key letter style"));
        p.addView(chips(new String[]{"Normal","Italic","Bold italic","Glow","Shadow","Fancy"}, sp.getInt("kdeco",0), i->sp.edit().putInt("kdeco",i).apply()));
        p.addView(testBox());

        p.addView(label("Key text visibility"));
        LinearLayout gv=group();
        // stored value runs 20 to 100. offset 20 keeps the slider starting at 0
        gv.addView(row(R.drawable.ic_info,"Visibility","Lower = letters fade, higher = clear", slider("kvis",80,100,20)));
        p.addView(gv);
        p.addView(testBox());

        p.addView(label("Extras")); LinearLayout ge=group();
        ge.addView(row(R.drawable.ic_info,"Word suggestions","Shows 3 words above the keys. Off by default", toggle("sugg",false)));
        ge.addView(row(R.drawable.ic_sound,"Key effect","Animation when you press a key. Off by default", toggle("ripple",false)));
        p.addView(ge);

        p.addView(label("Effect style"));
        p.addView(chips(new String[]{"Water","Sparkle","Glow","Bubbles","Confetti","Shockwave"}, sp.getInt("fx",0), i->sp.edit().putInt("fx",i).apply()));
        p.addView(testBox());

        p.addView(label("Appearance")); LinearLayout ga=group();
        ga.addView(row(R.drawable.ic_clock,"Animation speed","Screens, keys and splash",null));
        p.addView(ga);
        // Changing speed saves the index and also updates animScale at once, so later transitions
        // in this session use the new speed without a restart.
        p.addView(chips(new String[]{"Off","Fast","Normal","Slow"}, sp.getInt("anim",2), i->{sp.edit().putInt("anim",i).apply();
            animScale=new float[]{0f,0.6f,1f,1.6f}[i];}), marginParams(MATCH_PARENT,WRAP_CONTENT,8));

        LinearLayout ga2=group();
        ga2.addView(row(R.drawable.ic_info,"About","Version 1.0 · fully offline",null));
        p.addView(ga2, marginParams(MATCH_PARENT,WRAP_CONTENT,12));
        return scroll(p);
    }

    // ---------- themes ----------
    void refreshThemes(){
        // Removing any pending refresh first means at most one page rebuild is ever queued.
        root.removeCallbacks(pendRef);
        // Rebuilds run at most once per 350 ms. If the last one was 100 ms ago, this one is posted
        // to run after 250 ms.
        long wait=350-(System.currentTimeMillis()-lastRef);
        // Uses the same throttle as the nav bar, so quick taps on several themes end in a single
        // rebuild that shows the last one chosen.
        if(wait<=0) pendRef.run(); else root.postDelayed(pendRef,wait);
    }
    /**
     * The refresh rebuilds the themes page with direction 0, so it redraws in place instead of
     * sliding, and records when it ran.
     */
    long lastRef=0; Runnable pendRef=()->{lastRef=System.currentTimeMillis();show(1,0);};

    /**
     * Themes page: a "Design your own" entry, then a two-column grid of built-in themes followed
     * by saved designs, with the selected one outlined and ticked.
     */
    View pageThemes(){
        LinearLayout p = page("Themes","Tap one to use it.");

        // design your own entry
        LinearLayout add=new LinearLayout(this); add.setGravity(Gravity.CENTER_VERTICAL);
        add.setPadding(dpToPx(16),dpToPx(16),dpToPx(16),dpToPx(16));
        // The dashed 2 dp border, 6 dp dashes with 4 dp gaps, sets the create entry apart from the
        // theme cards.
        GradientDrawable gd=accent(16); gd.setStroke(dpToPx(2),0xAAFCA5A5,dpToPx(6),dpToPx(4)); add.setBackground(gd);
        add.setLayoutParams(marginParams(MATCH_PARENT,WRAP_CONTENT,12));
        TextView plus=makeTextView("+",28,0xFFFFFFFF,false); plus.setGravity(Gravity.CENTER);
        plus.setBackground(accent(14)); add.addView(plus,new LinearLayout.LayoutParams(dpToPx(46),dpToPx(46)));
        LinearLayout at=new LinearLayout(this); at.setOrientation(LinearLayout.VERTICAL); at.setPadding(dpToPx(14),0,0,0);
        at.addView(makeTextView("Design your own",15,0xFFFFFFFF,true));
        at.addView(makeTextView("Use your photo as the keyboard",11.5f,0x99FFFFFF,false));
        add.addView(at); press(add,this::openDesigner); p.addView(add);

        int cur=sp.getInt("theme",0);
        // built in themes first, then the user's own designs
        JSONArray mine=Designs.list(this);
        // Grid positions run through built-ins first and then designs, e.g. with 6 built-ins,
        // position 7 is design 1 with code 101.
        int total=Theme.ALL.length+mine.length();
        LinearLayout r=null;
        for(int i=0;i<total;i++){
            // A new row starts at each even position, so every row holds two cards.
            if(i%2==0){r=new LinearLayout(this);r.setLayoutParams(marginParams(MATCH_PARENT,WRAP_CONTENT,10));p.addView(r);}
            // The code is what gets stored under "theme", and it matches the convention used by
            // the home page and deleteDesign.
            int code = i<Theme.ALL.length ? i : 100 + (i-Theme.ALL.length);
            Theme th = i<Theme.ALL.length ? Theme.ALL[i] : Designs.get(this, i-Theme.ALL.length);
            // A design that cannot be loaded gets no card.
            if(th==null) continue;
            LinearLayout card=new LinearLayout(this);card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dpToPx(9),dpToPx(9),dpToPx(9),dpToPx(9));
            // The selected theme gets a 2 dp border in the light accent instead of the default
            // thin border.
            GradientDrawable gdc=glass(16); if(code==cur) gdc.setStroke(dpToPx(2),LT); card.setBackground(gdc);
            card.addView(new MiniKb(this,th,true), new LinearLayout.LayoutParams(MATCH_PARENT,dpToPx(92)));
            LinearLayout nr=new LinearLayout(this);nr.setPadding(0,dpToPx(8),0,0);
            nr.addView(makeTextView(th.name,12.5f,0xFFFFFFFF,true), new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
            if(code==cur)nr.addView(makeTextView("✓",13,LT,true));
            card.addView(nr);
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1);
            lp.setMargins(dpToPx(i%2==0?0:5),0,dpToPx(i%2==0?5:0),0);r.addView(card,lp);
            // Selecting saves the code and schedules a throttled rebuild, so the border and tick
            // move to the tapped card.
            card.setOnClickListener(v->{sp.edit().putInt("theme",code).apply();refreshThemes();});
            // Only user designs, code 100 and up, can be deleted by long press, after a confirm
            // dialog.
            if(code>=100){card.setOnLongClickListener(v->{new AlertDialog.Builder(this).setTitle("Delete this design?").setPositiveButton("Delete",(d,w)->deleteDesign(code-100)).setNegativeButton("Cancel",null).show();return true;});}
        }
        // With an odd count, an empty weighted spacer fills the last row so the final card keeps
        // half width instead of stretching.
        if(total%2==1&&r!=null)r.addView(new View(this),new LinearLayout.LayoutParams(0,1,1));
        if(mine.length()>0){TextView hint=makeTextView("Long press your own design to delete it",11,0x66FFFFFF,false);hint.setPadding(dpToPx(4),dpToPx(12),0,0);p.addView(hint);}
        return scroll(p);
    }

    /**
     * Removes design idx from the saved list together with its image file, then shifts the stored
     * theme code so that it still points at the same design.
     */
    void deleteDesign(int idx){
        try{
            JSONArray mine=Designs.list(this); JSONArray keep=new JSONArray();
            // Rebuilds the array without idx, because the list is replaced as a whole; the removed
            // entry's photo file is deleted from app storage.
            for(int k=0;k<mine.length();k++){if(k!=idx)keep.put(mine.get(k));else new File(getFilesDir(),mine.getJSONObject(k).getString("file")).delete();}
            Designs.save(this,keep);
            // For example, deleting index 1 (code 101): a selected 101 falls back to built-in 0,
            // and a selected 103 becomes 102, since later designs move down one place.
            int cur=sp.getInt("theme",0); int code=idx+100;
            // Any failure while reading or saving is swallowed, and the page is refreshed anyway.
            if(cur==code) sp.edit().putInt("theme",0).apply();
            else if(cur>code) sp.edit().putInt("theme",cur-1).apply();
        }catch(Exception e){}
        refreshThemes();
    }

    // ---------- design your own ----------
    int dTrans=40, dBlur=30, dDim=30, dShape=1, dColor=0; String tmpPhoto; MiniKb dKb; PhotoView dPhoto;

    /**
     * Opens the design editor as a full-screen overlay on root, above the nav bar. It shows a live
     * preview of the keyboard over the chosen photo, plus sliders, shape chips and colour
     * swatches.
     */
    void openDesigner(){
        // Every open starts from the same defaults with no photo, so values from an earlier
        // session never carry over.
        tmpPhoto=null; dTrans=40; dBlur=30; dDim=30; dShape=1; dColor=0; 
        designer=new FrameLayout(this); designer.setBackgroundColor(BASE);
        LinearLayout in=new LinearLayout(this); in.setOrientation(LinearLayout.VERTICAL);
        in.setPadding(dpToPx(16),dpToPx(40),dpToPx(16),dpToPx(30));

        LinearLayout head=new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL);
        ImageView bk=new ImageView(this); bk.setImageResource(R.drawable.ic_back);
        bk.setPadding(dpToPx(8),dpToPx(8),dpToPx(8),dpToPx(8)); bk.setBackground(glass(14)); bk.setOnClickListener(v->closeDesigner());
        head.addView(bk,new LinearLayout.LayoutParams(dpToPx(42),dpToPx(42)));
        TextView ht=makeTextView("Design your own",22,0xFFFFFFFF,true); ht.setPadding(dpToPx(12),0,0,0); head.addView(ht);
        in.addView(head);

        // keyboard on photo preview
        FrameLayout pv=new FrameLayout(this); pv.setBackgroundColor(0xFF0F1217); round(pv,16);
        pv.setLayoutParams(marginParams(MATCH_PARENT,dpToPx(210),12));
        dPhoto=new PhotoView(this,"",0f,0f);
        pv.addView(dPhoto,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        // The preview keyboard is built from the current slider values, and upd() rebuilds it on
        // every change.
        dKb=new MiniKb(this, Designs.make("x",dTrans,dBlur,dDim,dShape,dColor,null), false);
        FrameLayout.LayoutParams kl=new FrameLayout.LayoutParams(MATCH_PARENT,dpToPx(120),Gravity.BOTTOM);
        pv.addView(dKb,kl);
        in.addView(pv);

        in.addView(button("Choose photo from gallery", R.drawable.ic_photo, this::pickPhoto));

        in.addView(label("Glass"));
        LinearLayout gl=group();
        // These use the three-argument slider overload, which reports values to a callback instead
        // of saving a preference; nothing is stored until Save.
        gl.addView(slider("Transparency",dTrans,v->{dTrans=v;upd();}));
        gl.addView(slider("Blur",dBlur,v->{dBlur=v;upd();}));
        gl.addView(slider("Photo dimming",dDim,v->{dDim=v;upd();}));
        in.addView(gl);

        in.addView(label("Key shape"));
        in.addView(chips(new String[]{"Square","Rounded","Round"},dShape,i->{dShape=i;upd();}));

        in.addView(label("Key color"));
        LinearLayout sw=new LinearLayout(this); sw.setBackground(glass(16)); sw.setPadding(dpToPx(10),dpToPx(10),dpToPx(10),dpToPx(10));
        View[] dots=new View[5];
        for(int i=0;i<5;i++){
            View d=new View(this); dots[i]=d; LinearLayout.LayoutParams dl=new LinearLayout.LayoutParams(dpToPx(34),dpToPx(34)); dl.rightMargin=dpToPx(12);
            // Choosing a colour repaints all five swatches so that only the new choice has the
            // thick accent ring, then refreshes the preview.
            sw.addView(d,dl); final int idx=i; d.setOnClickListener(v->{dColor=idx; for(int j=0;j<5;j++) swatch(dots[j],j); upd();});
        }
        for(int i=0;i<5;i++) swatch(dots[i],i);
        in.addView(sw);

        in.addView(button("Save",0,this::saveDesign));
        // Higher elevation than the nav bar (12 dp) keeps the editor drawn over it.
        designer.setElevation(dpToPx(30)); designer.setTranslationZ(dpToPx(30));
        designer.addView(scroll(in)); root.addView(designer,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        // Slides up 40 dp while fading in; with animations off it appears at once.
        if(animScale>0){designer.setAlpha(0f);designer.setTranslationY(dpToPx(40));designer.animate().alpha(1f).translationY(0).setDuration(scaledDuration(300)).start();}
    }

    /**
     * Paints swatch i as a circle in its design colour, ringed thickly in the accent when it is
     * the current choice.
     */
    void swatch(View d,int i){
        GradientDrawable g=new GradientDrawable(); g.setShape(GradientDrawable.OVAL);
        g.setColor(Designs.COLORS[i]);
        // The selected swatch gets a 3 dp accent ring and the others a 1 dp faint one.
        g.setStroke(dpToPx(i==dColor?3:1), i==dColor?ACC:0x55FFFFFF); d.setBackground(g);
    }

    /**
     * Callback that receives a slider's new value.
     */
    interface Val{ void on(int v); }
    /**
     * Labelled 0 to 100 slider for the designer; it reports values to cb and does not touch
     * preferences.
     */
    View slider(String labelT,int def,Val cb){
        SeekBar s=new SeekBar(this); s.setMax(100); s.setProgress(def);
        s.setProgressTintList(ColorStateList.valueOf(ACC)); s.setThumbTintList(ColorStateList.valueOf(0xFFFFFFFF));
        s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            // Only user drags are reported, so the initial setProgress does not trigger a preview
            // update.
            public void onProgressChanged(SeekBar b,int v,boolean u){if(u)cb.on(v);}
            public void onStartTrackingTouch(SeekBar b){}
            public void onStopTrackingTouch(SeekBar b){}});
        LinearLayout r=new LinearLayout(this); r.setGravity(Gravity.CENTER_VERTICAL); r.setPadding(0,dpToPx(8),0,dpToPx(8));
        r.addView(makeTextView(labelT,14,0xFFFFFFFF,true), new LinearLayout.LayoutParams(dpToPx(120),WRAP_CONTENT));
        r.addView(s,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); return r; }

    /**
     * Rebuilds the preview keyboard from the current settings. The photo is redrawn with blur and
     * dim scaled to 0 to 1 only when one has been chosen.
     */
    void upd(){ dKb.set(Designs.make("x",dTrans,dBlur,dDim,dShape,dColor,null));
        // For example, the default blur 30 and dim 30 are passed as 0.3f and 0.3f.
        if(tmpPhoto!=null) dPhoto.set(tmpPhoto, dBlur/100f, dDim/100f); }

    /**
     * designer is cleared before the exit animation starts, so a second call returns early and
     * photo results that arrive afterwards are ignored.
     */
    void closeDesigner(){ if(designer==null)return; FrameLayout gone=designer; designer=null;
        // The overlay is removed from root when its fade-down ends, or at once when animations are
        // off.
        if(animScale>0) gone.animate().alpha(0f).translationY(dpToPx(40)).setDuration(scaledDuration(220)).withEndAction(()->root.removeView(gone)).start();
        else root.removeView(gone); }
    /**
     * Back closes the design overlay first; only when none is open does it do the normal activity
     * back action.
     */
    @Override public void onBackPressed(){ if(designer!=null)closeDesigner(); else super.onBackPressed(); }

    /**
     * Asks for any openable image through the system chooser.
     */
    void pickPhoto(){ Intent i=new Intent(Intent.ACTION_GET_CONTENT); i.setType("image/*"); i.addCategory(Intent.CATEGORY_OPENABLE);
        // The result comes back to onActivityResult with the same request code.
        startActivityForResult(Intent.createChooser(i,"Choose photo"),7); }
    /**
     * Copies the picked image, downsampled, into app storage as the temporary design photo and
     * refreshes the preview.
     */
    @Override protected void onActivityResult(int q,int r,Intent d){
        super.onActivityResult(q,r,d);
        // The result is ignored unless it is this request, it succeeded, it has a URI and the
        // designer is still open.
        if(q!=7||r!=RESULT_OK||d==null||d.getData()==null||designer==null) return;
        try{
            // read the size first, then decode downsampled so the longest side is at most 1400 px
            BitmapFactory.Options o=new BitmapFactory.Options(); o.inJustDecodeBounds=true;
            InputStream in=getContentResolver().openInputStream(d.getData());
            BitmapFactory.decodeStream(in,null,o); in.close();
            // The sample size doubles until the longest side fits, e.g. a 4000 px side: 4000 >
            // 1400 gives 2, 2000 > 1400 gives 4, 1000 stops, so it decodes at about 1000 px.
            int sc=1; int longest=Math.max(o.outWidth,o.outHeight);
            while(longest/sc>1400) sc*=2;
            // A second stream is opened because the first was used up reading the bounds.
            BitmapFactory.Options o2=new BitmapFactory.Options(); o2.inSampleSize=sc;
            InputStream in2=getContentResolver().openInputStream(d.getData());
            Bitmap bmp=BitmapFactory.decodeStream(in2,null,o2); in2.close();
            // A null bitmap means the data could not be decoded, so it goes to the same error
            // toast as other failures.
            if(bmp==null) throw new IOException("not an image");
            // Every pick overwrites the same temporary file; saveDesign copies it to a unique
            // name.
            File f=new File(getFilesDir(),"design_tmp.jpg");
            FileOutputStream out=new FileOutputStream(f); bmp.compress(Bitmap.CompressFormat.JPEG,90,out); out.close();
            // tmpPhoto is set only after the file is fully written, so saveDesign never sees a
            // half-written photo.
            tmpPhoto=f.getPath(); upd();
        }catch(Exception e){ Toast.makeText(this,"Could not open that photo",Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Saves the current editor settings as a new design, selects it and closes the editor.
     */
    void saveDesign(){
        // The photo is required, because each design entry must point at an image file.
        if(tmpPhoto==null){Toast.makeText(this,"Choose a photo first",Toast.LENGTH_SHORT).show();return;}
        try{
            JSONArray mine=Designs.list(this);
            // The timestamp name keeps each design's photo separate from the reused temporary file
            // and from the others.
            String fn="design_"+System.currentTimeMillis()+".jpg";
            InputStream in=new FileInputStream(tmpPhoto);
            FileOutputStream out=new FileOutputStream(new File(getFilesDir(),fn));
            // A plain buffered copy of the temporary JPEG; it stops when read returns 0 or less.
            byte[] buf=new byte[8192]; int n; while((n=in.read(buf))>0) out.write(buf,0,n);
            in.close(); out.close();
            // The name counts from the list length, e.g. with two saved designs the new one is "My
            // design 3".
            JSONObject o=new JSONObject(); o.put("name","My design "+(mine.length()+1)); o.put("file",fn);
            o.put("trans",dTrans); o.put("blur",dBlur); o.put("dim",dDim); o.put("shape",dShape); o.put("color",dColor);
            mine.put(o); Designs.save(this,mine);
            // The new design is last in the list, so its code is 100 plus its index, e.g. 102 when
            // it is the third.
            sp.edit().putInt("theme",100+mine.length()-1).apply();
            // The editor closes before the refresh, so the rebuilt themes page shows the new card
            // already selected.
            closeDesigner(); refreshThemes(); Toast.makeText(this,"Saved and selected",Toast.LENGTH_SHORT).show();
        }catch(Exception e){ Toast.makeText(this,"Could not save",Toast.LENGTH_SHORT).show(); }
    }

    // ---------- contact ----------
    View pageContact(){
        // Contact page: two cards that open messaging links, an About group and a credit line with
        // a logo.
        LinearLayout p = page("Contact","Questions or ideas? Message me.");
        p.addView(label("Contact"));
        LinearLayout cards=new LinearLayout(this);
        cards.addView(contactCard("WhatsApp",R.drawable.ic_wa,()->open("https://wa.me/15550100000")),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        LinearLayout.LayoutParams lp2=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1); lp2.leftMargin=dpToPx(12);
        cards.addView(contactCard("Telegram",R.drawable.ic_tg,()->open("https://t.me/example_user")),lp2);
        p.addView(cards);
        p.addView(label("About")); LinearLayout abg=group();
        abg.addView(row(R.drawable.ic_info,"Cap Keyboard","Version 1.0 · fully offline",null)); p.addView(abg);
        LinearLayout by=new LinearLayout(this); by.setGravity(Gravity.CENTER);
        by.setLayoutParams(marginParams(MATCH_PARENT,WRAP_CONTENT,26));
        ImageView logo=new ImageView(this); logo.setImageBitmap(asset("logo.jpg")); logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        round(logo,7); by.addView(logo,new LinearLayout.LayoutParams(dpToPx(34),dpToPx(30)));
        by.addView(makeTextView("  Powered by: ",12,0x99FFFFFF,false));
        by.addView(makeTextView("Alex Doe",12,0xFFFFFFFF,true)); p.addView(by);
        return scroll(p); }

    /**
     * Tall accent card with an icon and a name. Like button(), it uses press(), so the action runs
     * only on a release inside the card.
     */
    View contactCard(String name,int ic,Runnable act){
        LinearLayout c=new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setGravity(Gravity.CENTER);
        c.setBackground(accent(20)); c.setPadding(0,dpToPx(26),0,dpToPx(26));
        ImageView im=new ImageView(this); im.setImageResource(ic); c.addView(im,new LinearLayout.LayoutParams(dpToPx(36),dpToPx(36)));
        TextView tv=makeTextView(name,15,0xFFFFFFFF,true); tv.setPadding(0,dpToPx(10),0,0); c.addView(tv);
        press(c,act); return c; }
    /**
     * Tries to open the link in another app; if starting the activity throws, for example when
     * nothing can handle it, a toast is shown instead.
     */
    void open(String u){ try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(u)));}catch(Exception e){Toast.makeText(this,"No app found",Toast.LENGTH_SHORT).show();} }

    // ---------- splash ----------
    void splash(){
        // Being clickable stops touches reaching the pages underneath.
        FrameLayout overlay=new FrameLayout(this); overlay.setBackgroundColor(0xFF050507); overlay.setClickable(true);
        // Vertical column holding the logo, the title and a thin progress bar, centred on the
        // overlay.
        LinearLayout c=new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setGravity(Gravity.CENTER);
        // soft accent glow behind the logo
        View glow=new View(this); GradientDrawable gr=new GradientDrawable();
        gr.setGradientType(GradientDrawable.RADIAL_GRADIENT); gr.setGradientRadius(dpToPx(170));
        gr.setColors(new int[]{0x59F87171, 0x00000000}); glow.setBackground(gr);
        // The radial glow is a fixed 340 dp square centred behind the logo column.
        overlay.addView(glow,new FrameLayout.LayoutParams(dpToPx(340),dpToPx(340),Gravity.CENTER));
        ImageView logo=new ImageView(this); logo.setImageBitmap(asset("applogo.jpg")); logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        round(logo,26); c.addView(logo,new LinearLayout.LayoutParams(dpToPx(190),dpToPx(190)));
        TextView title=makeTextView("Cap Keyboard",28,0xFFFFFFFF,true); title.setPadding(0,dpToPx(24),0,0); c.addView(title);
        FrameLayout bar=new FrameLayout(this); bar.setBackgroundColor(0x26FFFFFF);
        // The fill starts at zero width and is widened by the animator below until it covers the
        // 60 dp track.
        View fill=new View(this); fill.setBackgroundColor(LT); bar.addView(fill,new FrameLayout.LayoutParams(0,MATCH_PARENT));
        LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(dpToPx(60),dpToPx(3)); bp.topMargin=dpToPx(26); c.addView(bar,bp);
        overlay.addView(c,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        TextView cr=makeTextView("Powered by: Alex Doe",12.5f,0x80FFFFFF,false);
        FrameLayout.LayoutParams crl=new FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT,Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL); crl.bottomMargin=dpToPx(46); overlay.addView(cr,crl);
        overlay.setElevation(dpToPx(40)); overlay.setTranslationZ(dpToPx(40)); root.addView(overlay,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        // With animations off the splash still stays 400 ms; otherwise it lasts 1900 ms scaled,
        // e.g. 1140 ms on fast.
        long d=animScale==0?400:scaledDuration(1900);
        ValueAnimator va=ValueAnimator.ofInt(0,dpToPx(60)); va.setDuration(d);
        // Each animation frame sets the fill's width to the current value, so the bar grows from 0
        // to 60 dp over the splash.
        va.addUpdateListener(x->{FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)fill.getLayoutParams();lp.width=(int)x.getAnimatedValue();fill.setLayoutParams(lp);});
        va.start();
        // Once the bar is full, the overlay fades out (1 ms when animations are off) and is
        // removed from root, which lets touches reach the pages again.
        overlay.postDelayed(()->overlay.animate().alpha(0f).setDuration(animScale==0?1:scaledDuration(500)).withEndAction(()->root.removeView(overlay)).start(),d);
    }
}
