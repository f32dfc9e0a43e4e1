/*
 * Shows a saved play by adding a ShowGifView, built from the file path in the "PLAY_DIR" intent
 * extra, to the addView container of the showgif layout.
 */
package com.obdenor.basketcoach.listfiles;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import com.obdenor.basketcoach.R;

/*
 * Activity per a mostrar el play del fitxer guardat. El dibuixa en un ShowGifView
 * afegit al layout de l activity.
 */
public class ShowGifActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.showgif);

        // Recuperem el layout on s afegira la vista del GIF.
        RelativeLayout myLayout = (RelativeLayout) findViewById(R.id.addView);

        // Recuperam la ruta del fitxer GIF passada per paràmetre.
        String s = getIntent().getExtras().getString("PLAY_DIR");
        Log.d("Video","ruta: "+ s);

        // The view is built in code at runtime, so the layout only provides the RelativeLayout
        // that holds it.
        myLayout.addView(new ShowGifView(this,getIntent().getExtras().getString("PLAY_DIR")));
        // The screen that started it counts a view on RESULT_OK (request 26).
        setResult(RESULT_OK);

    }
}
