/*
 * Stateless helpers that build MainActivity's views in code. dp converts density-independent units
 * to pixels using the screen density, and the other methods create columns, layout params, text
 * views and rounded buttons with the app's sizing.
 */
package dev.pages.sayit_tasks.twa;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class Ui {
    /**
     * On a screen with density 2.0, dp(a, 16) returns 32, and callers cast the result to int,
     * which truncates.
     */
    public static float dp(Activity a, float v){ return v * a.getResources().getDisplayMetrics().density; }
    public static LinearLayout column(Activity a){ LinearLayout l=new LinearLayout(a); l.setOrientation(LinearLayout.VERTICAL); return l; }
    /**
     * Full width and content height.
     */
    public static LinearLayout.LayoutParams wrap(){ return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); }
    /**
     * Side margins get the full value and top and bottom margins get half, so m = 4 at density 2.0
     * gives 8 px on the sides and 4 px above and below.
     */
    public static LinearLayout.LayoutParams wrapM(Activity a, int m){ LinearLayout.LayoutParams p=wrap(); int x=(int)dp(a,m); p.setMargins(x,x/2,x,x/2); return p; }
    public static TextView tv(Activity a, String s, float sp, int color, boolean bold){
        TextView t=new TextView(a); t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        if(bold) t.setTypeface(Typeface.DEFAULT_BOLD); return t;
    }
    public static Button btn(Activity a, String s, int bg, int fg){
        Button b=new Button(a); b.setText(s); b.setTextColor(fg); b.setTextSize(15); b.setAllCaps(false);
        GradientDrawable g=new GradientDrawable(); g.setColor(bg); g.setCornerRadius(dp(a,10)); b.setBackground(g);
        // Padding is set after setBackground, which can change a view's padding.
        b.setPadding((int)dp(a,14),(int)dp(a,10),(int)dp(a,14),(int)dp(a,10)); return b;
    }
    public static View gap(Activity a, int h){ View v=new View(a); v.setLayoutParams(new LinearLayout.LayoutParams(1,(int)dp(a,h))); return v; }
    public static void center(TextView t){ t.setGravity(Gravity.CENTER); }
    public static int col(String hex){ return Color.parseColor(hex); }
    private Ui(){}
}
