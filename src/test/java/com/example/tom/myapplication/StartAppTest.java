/*
 * Launches MainActivity once with the FTDI meter attached and once without it. The first test
 * checks the initial screen and the driver settings that start-up applies. The second checks that
 * nothing opens and no toast appears until a resume finds a meter whose permission was withdrawn.
 */
package com.example.tom.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.ftdi.j2xx.FT_Device;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 1: starting the app shows the logging screen and opens and configures the meter. */
public class StartAppTest extends AppTestBase {

    @Test
    public void startShowsLoggingScreenAndConfiguresAttachedMeter() {
        attachMeter();
        launch();

        // The default file name is a date_time stamp with a .csv suffix.
        assertTrue(text(R.id.text_filename).matches("\\d{8}_\\d{6}\\.csv"));
        // Three is the default value of the interval field.
        assertEquals("3", text(R.id.text_period));
        assertEquals("Read once", text(R.id.button_readonce));
        assertFalse(activity.findViewById(R.id.button_stop).isEnabled());
        assertTrue(activity.findViewById(R.id.button_start).isEnabled());
        for (int id : new int[] {R.id.textSQM, R.id.textGPS, R.id.textSats, R.id.text_folder, R.id.text_log}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }

        FT_Device meter = fragment.ftDev;
        assertTrue(meter.isOpen());
        assertEquals(115200, meter.baudRate);
        // Start-up applies 8 data bits with driver values 0 for stop bits and parity and 0x0100
        // for flow control.
        assertEquals(8, meter.dataBits);
        assertEquals(0, meter.stopBits);
        assertEquals(0, meter.parity);
        assertEquals(0x0100, meter.flowControl);
        // A successful configuration is announced with this toast.
        assertEquals("Config done", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startWithoutMeterOrPermissionOpensNothing() {
        launch();

        assertNull(fragment.ftDev);
        // No meter means no open attempt, so no toast either.
        assertNull(ShadowToast.getTextOfLatestToast());

        // attachMeter registers the meter with permission and this call re-registers it without.
        // On resume, openByIndex therefore returns null and the fragment reports the failure.
        shadowOf(usbManager).addOrUpdateUsbDevice(attachMeter(), false);
        controller.pause().resume();

        assertNull(fragment.ftDev);
        assertEquals("open device port(1) NG, ftDev == null", ShadowToast.getTextOfLatestToast());
    }
}
