package com.jalvomex.nadadering.pubgoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Audio454003Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> service;
    private ActivityController<Audio454003> controller;
    private Audio454003 screen;

    @Before
    public void setUp() {
        // The player stand-in takes every clip as a minute long, prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.get().onBind(null));
        start();
    }

    /** Opens the screen from the launcher's row, as a user does. */
    private void start() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        list.performItemClick(null, 0, 0);
        controller = Robolectric.buildActivity(Audio454003.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        idle();
    }

    private void idle() {
        // Starts the service the screen started, as the host would
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.withIntent(started).startCommand(0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rows() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            View row = row(i);
            TextView state = (TextView) row.findViewById(R.id.row_state);
            rows.append(((TextView) row.findViewById(R.id.row_title)).getText())
                    .append(state.getVisibility() == View.VISIBLE ? " " + state.getText() : "").append(';');
        }
        return rows.toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void showsItsTitleTracksAndControls() {
        assertEquals("Tone Samples", screen.getSupportActionBar().getTitle());
        assertEquals("Test Tone;Chime;Drone;", rows());
        assertEquals("No track selected", text(R.id.track_title));
        assertTrue(shown(R.id.play) && !shown(R.id.pause) && shown(R.id.prev) && shown(R.id.next));
        assertTrue(shown(R.id.indicator_shuffle) && shown(R.id.indicator_repeat) && shown(R.id.seekbar));
    }

    @Test
    public void aTapPlaysTheTrackThroughTheService() {
        row(1).performClick();
        idle();
        assertEquals(AudioService.PlaybackState.Playing, service.get().getState());
        assertEquals("Chime", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals("Test Tone;Chime Playing;Drone;", rows());
        assertEquals("1:00", text(R.id.time_total));
    }
}
