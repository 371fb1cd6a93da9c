package com.selroren.dsfchgktjigbf;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Audio288624's track info of a bundled track closes the waiting dialog when the info dialog opens
 * (its file path once left it open behind the info).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio288624Test {
    @Test
    public void trackInfoOfAnAssetClosesTheWaitingDialog() throws Exception {
        AppServices services = new AppServices();
        Audio288624 screen = Robolectric.setupActivity(Audio288624.class);
        services.run();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 720, 1000);

        assertTrue(recycler.getChildAt(0).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String trackInfo = RuntimeEnvironment.getApplication().getString(R.string.audio_context_menu_track_info);
        for (int i = 0; i < entries.getAdapter().getCount(); i++)
            if (entries.getAdapter().getItem(i).toString().equals(trackInfo))
                shadowOf(entries).performItemClick(i);
        services.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        assertNull(shadowOf(screen).getDialogById(3));
    }
}
