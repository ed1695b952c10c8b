package ve.fleet.campo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static WebView web(Activity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test public void opensThePanelWithTheBridge() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        WebView w = web(a);
        assertEquals(BuildConfig.SERVER_URL + "/campo/", shadowOf(w).getLastLoadedUrl());
        assertTrue(shadowOf(w).getJavascriptInterface("CampoNative") != null);
        assertTrue(w.getSettings().getJavaScriptEnabled() && w.getSettings().getDomStorageEnabled());
        assertTrue(w.getSettings().getUserAgentString().endsWith(" CampoApp/1.0.1"));
        // El proveedor de archivos entrega la foto de la cámara desde la caché.
        File f = File.createTempFile("foto", ".jpg", a.getCacheDir());
        assertEquals("content://ve.fleet.campo.files/fotos/" + f.getName(),
                FileProvider.getUriForFile(a, "ve.fleet.campo.files", f).toString());
    }
}
