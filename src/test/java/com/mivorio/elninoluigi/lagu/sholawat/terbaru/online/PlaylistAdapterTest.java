package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
	private final List<Integer> clicks = new ArrayList<Integer>();
	private final List<String> menus = new ArrayList<String>();

	private RecyclerView showRows(Playlist playlist) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recycler = new RecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		recycler.setAdapter(new PlaylistAdapter(activity, clicks::add, this::groupsOf, playlist,
				R.layout.audio_list_row_audio282080));
		activity.setContentView(recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
		return recycler;
	}

	private void groupsOf(ContextMenu menu, int position) {
		StringBuilder groups = new StringBuilder(position + ":");
		for (int i = 0; i < menu.size(); i++) {
			groups.append(' ').append(menu.getItem(i).getGroupId());
		}
		menus.add(groups.toString());
	}

	@Test
	public void rowsShowTheTitlesReportClicksAndOfferTheItemsThatFit() {
		Playlist playlist = new Playlist.PlaylistBuilder("Audio282080/playlist_755236_647135_282080", null)
				.addTracks(new String[] {"http://127.0.0.1/a.mp3", "b.mp3"}, new String[] {"A", "B"},
						new String[] {"", ""}, new String[] {"remote", "asset"})
				.build();
		playlist.setCurrentIndex(1);
		playlist.playbackState = AudioService.PlaybackState.Playing;
		RecyclerView recycler = showRows(playlist);

		assertEquals(2, recycler.getChildCount());
		assertEquals("B", ((TextView) recycler.getChildAt(1).findViewById(R.id.audio_row_title)).getText().toString());
		recycler.getChildAt(1).performClick();
		assertEquals(1, (int) clicks.get(0));

		recycler.getChildAt(0).performLongClick();
		recycler.getChildAt(1).performLongClick();
		assertEquals("0: 11 12 13 19 14 15", menus.get(0));
		assertEquals("1: 16 17 18", menus.get(1));
	}
}
