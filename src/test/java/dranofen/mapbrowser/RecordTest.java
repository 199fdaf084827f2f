/*
 * Tests audio notes, first through the record dialog's microphone button and then through the
 * activity's StartRecording, StopRecording and SaveRecord calls directly. The recorder helper
 * reaches Robolectric's shadow of the MediaRecorder held by MainActivity.audioManager. From it the
 * test reads the output path and the recorder's settings. The test itself fills the output file
 * with a known number of bytes, so the stored filesize can be checked exactly. The second test
 * also covers saving with no recording and saving after the recorder was already stopped.
 */
package dranofen.mapbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.widget.Chronometer;
import android.widget.ImageButton;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import dranofen.mapbrowser.utils.Utilities;

/** An audio note from the mic button. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

	/** The device's microphone: what the recorder writes to the file it was given. */
	private static ShadowMediaRecorder recorder() {
		// The private recorder field is read by reflection, so this helper is called once
		// recording has started and the field holds the recorder in use.
		return shadowOf((MediaRecorder) ReflectionHelpers.getField(MainActivity.audioManager, "recorder"));
	}

	@Test
	public void micButtonRecordsAndSavesANote() throws Exception {
		MainActivity main = AppHost.launch();
		// OnClickRecord opens the record dialog, and getLatestDialog then returns it.
		main.OnClickRecord(main.findViewById(R.id.ib_mic));
		Dialog d = ShadowDialog.getLatestDialog();
		ImageButton mic = (ImageButton) d.findViewById(R.id.ib_microphone);

		// The first click starts recording. The chronometer is shown with a base above 0, and the
		// button icon switches to the active microphone.
		mic.performClick();
		assertTrue(MainActivity.audioManager.isRecording);
		assertTrue(d.findViewById(R.id.chronometer1).isShown());
		assertTrue(((Chronometer) d.findViewById(R.id.chronometer1)).getBase() > 0);
		// getCreatedFromResId reports which drawable resource the button's bitmap was decoded
		// from.
		assertEquals(R.drawable.ic_microphone_active,
				shadowOf(((BitmapDrawable) mic.getDrawable()).getBitmap()).getCreatedFromResId());
		File file = new File(recorder().getOutputPath());
		// The file gets 2048 bytes here, which is the filesize expected in the saved row.
		Fixtures.write(file, 2048);

		// The second click stops recording, closes the dialog and saves the note.
		mic.performClick();
		assertFalse(MainActivity.audioManager.isRecording);
		assertFalse(d.isShowing());
		AppHost.idle(100);
		assertEquals(Settings.local_audio_dir.getAbsoluteFile(), file.getParentFile().getAbsoluteFile());
		// The file name is expected to start with the name Utilities.getFileName builds from the
		// current location with two empty extras, and to end with ".aac".
		String point = Utilities.getFileName(String.valueOf(MainActivity.cur_location.getLatitude()),
				String.valueOf(MainActivity.cur_location.getLongitude()), "", "");
		assertTrue(file.getName(), file.getName().startsWith(point) && file.getName().endsWith(".aac"));
		// The expected row reads "category|status|filesize|content_type", which is "1|1|2048|1".
		assertEquals("1|1|2048|1", Fixtures.query(
				"SELECT category||'|'||status||'|'||filesize||'|'||content_type FROM objects WHERE filename=?", file.getName()));
		assertEquals("File " + file.getName() + " was saved.", Fixtures.text(main, R.id.pbText));
	}

	@Test
	public void stopThenSaveKeepsTheRecordedSizeAndNoRecordingSavesNothing() throws Exception {
		MainActivity main = AppHost.launch();
		// SaveRecord with nothing recorded must add no category 1 row.
		main.SaveRecord();
		assertNull(Fixtures.query("SELECT _id FROM objects WHERE category=1"));

		main.StartRecording();
		ShadowMediaRecorder rec = recorder();
		// The recorder must use the microphone, write AAC in ADTS framing, and stop after
		// Settings.record_duration.
		assertEquals(MediaRecorder.AudioSource.MIC, rec.getAudioSource());
		assertEquals(MediaRecorder.OutputFormat.AAC_ADTS, rec.getOutputFormat());
		assertEquals(MediaRecorder.AudioEncoder.AAC, rec.getAudioEncoder());
		assertEquals(Settings.record_duration, rec.getMaxDuration());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
		Fixtures.write(new File(rec.getOutputPath()), 512);
		// the dialog stops the recorder, then SaveRecord stops it again
		MainActivity.audioManager.StopRecording();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());
		main.SaveRecord();
		// The expected row is size 512, status 1, ambit 50 and info_0 "0".
		assertEquals("512|1|50|0", Fixtures.query("SELECT filesize||'|'||status||'|'||ambit||'|'||info_0 FROM objects WHERE category=1"));
	}
}
