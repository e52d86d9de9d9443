package com.telbetor.remotecms;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;

public class SiteActivityTest extends AppTest {

    private static int shown(SiteActivity a) {
        ViewFlipper vf = a.findViewById(R.id.siteA_ViewFlipper_ID);
        return vf.getCurrentView().getId();
    }

    private static int drawn(CamImageView view) {
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
        return view.theBMP == null ? 0 : view.theBMP.getPixel(2, 2);
    }

    @Test
    public void liveGridShowsTheSitesCameras() throws Exception {
        startServer(l -> l);
        saveSites(site("Home", 0, server.getPort(), false));
        SiteActivity a = open(tapSite(0)).get();
        assertEquals("Home", a.getActionBar().getTitle());
        until(() -> shown(a) == R.id.siteA_VF_view);
        assertEquals("Gate", ((TextView) a.findViewById(R.id.siteAView_Title1_TextView_ID)).getText().toString());
        CamImageView first = a.findViewById(R.id.siteAView_View1_CamImageView_ID);
        until(() -> drawn(first) == Color.RED);
    }
}
