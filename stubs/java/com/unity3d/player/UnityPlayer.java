// Stand-in for com.unity3d.player.UnityPlayer (the engine is not served): a plain view with one
// centred line saying the scan engine is not part of this build; resume(), pause() and quit() only
// record the state.
package com.unity3d.player;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class UnityPlayer extends FrameLayout {

    private String state = "created";

    public UnityPlayer(Context context) {
        super(context);
        TextView text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        text.setText("AR-сканер: движок не входит в эту сборку");
        addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void resume() {
        this.state = "resumed";
    }

    public void pause() {
        this.state = "paused";
    }

    public void quit() {
        this.state = "quit";
    }
}
