/*
 * Drives one in-process ver1 through a fixed chain of tests. Each test depends on the state the
 * previous one left: whether the panel file exists, the tray icon state and the calibration
 * window. Reports are fed in by appending hex lines to the file named by TACTEASY_PANEL. Lines
 * ver1 writes are read back from the same path with .out appended. All console output goes into
 * one buffer that the tests search, and await polls for asynchronous effects.
 */
package com.ralviTor.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.ImageIcon;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One ver1 runs through all the jobs, in the order of the names; the panel is the stand-in of stubs/.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ver1Test {
	/**
	 * If TACTEASY_PANEL is unset, loading the class fails, because new File(null) throws
	 * NullPointerException.
	 */
	static final File PANEL = new File(System.getenv("TACTEASY_PANEL"));
	static final File OUT = new File(PANEL + ".out");
	/**
	 * Both System.out and System.err are captured here, so checks see the output of ver1 and of
	 * this class interleaved.
	 */
	static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	static final String W62 = "06 62 00 00 00 00 00 00 00";
	static final String W65 = "06 65 01 00 00 00 00 06 00";

	@BeforeClass
	public static void startWithPanel() throws Exception {
		// Deleting and then recreating the file empties it, so no lines from an earlier run remain
		// when ver1 starts.
		PANEL.delete();
		PANEL.createNewFile();
		System.setOut(new PrintStream(printed, true));
		System.setErr(new PrintStream(printed, true));
		// ver1.main runs on a daemon thread so it cannot keep the test JVM alive. Setup returns
		// only once a tray icon exists and ver1.dev is set, which test1 relies on.
		Thread main = new Thread(() -> ver1.main(new String[0]));
		main.setDaemon(true);
		main.start();
		await(() -> SystemTray.getSystemTray().getTrayIcons().length > 0 && ver1.dev != null);
	}

	@Test
	public void test1StartShowsNormalAndPrintsEachReport() throws Exception {
		assertState(ver1.imagestar, "Service to normal");
		assertTrue(printed.toString().contains("vendor_id=4292, product_id=33189"));
		assertTrue(printed.toString().contains("Serial Number: " + ver1.dev.getSerialNumberString()));
		// The echo is matched with a trailing space after the last byte, and the same three bytes
		// are expected at the start of ver1.buf.
		send("01 a2 ff");
		await(() -> printed.toString().contains("01 a2 ff "));
		assertEquals(Arrays.asList((byte) 0x01, (byte) 0xa2, (byte) 0xff), Arrays.asList(ver1.buf[0], ver1.buf[1], ver1.buf[2]));
	}

	@Test
	public void test2StartWithoutPanelWaitsUntilExit() throws Exception {
		// The child JVM gets a panel path that startWithPanel never creates, and its stdout and
		// stderr are merged into one log file.
		File output = new File(PANEL + ".absent.log");
		ProcessBuilder child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), ver1Test.class.getName()).redirectErrorStream(true).redirectOutput(output);
		child.environment().put("TACTEASY_PANEL", PANEL + ".absent");
		Process process = child.start();
		assertTrue(process.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
		String log = new String(Files.readAllBytes(output.toPath()));
		// The first index is lower than the last only if the waiting message was printed at least
		// twice.
		assertTrue(log.indexOf("2-1-Waiting for connection..") < log.lastIndexOf("2-1-Waiting for connection.."));
	}

	// test2's child: ver1 started without the panel, then Exit from the menu after two retries
	public static void main(String[] args) throws Exception {
		new Thread(() -> ver1.main(args)).start();
		await(() -> ver1.hid_mgr != null && trayIcon().getToolTip().equals("Device is not connected"));
		// The 7.5 s pause leaves time for repeated waiting messages before Exit ends the child,
		// which test2 expects to finish with status 0.
		Thread.sleep(7500);
		click("Exit");
	}

	@Test
	public void test3UnpluggedThenPluggedBack() throws Exception {
		PANEL.delete();
		await(() -> trayIcon().getToolTip().equals("Device is not connected"));
		assertState(ver1.imageend, "Device is not connected");
		await(() -> printed.toString().contains("1-1-Waiting for connection.."));
		PANEL.createNewFile();
		await(() -> trayIcon().getToolTip().equals("Service to normal"));
		assertState(ver1.imagestar, "Service to normal");
		send("03 04");
		await(() -> ver1.buf[0] == 3 && ver1.buf[1] == 4);
	}

	@Test
	public void test4RecalibrationWrites62And73And65() throws Exception {
		// Deleting OUT first makes written() return only the lines produced by this click.
		OUT.delete();
		click("Recalibration");
		assertEquals(Arrays.asList(W62, "06 73 00 00 00 00 00 00 00", W65), written());
	}

	@Test
	public void test5CalibrationShowsEachCrossAndCloses() throws Exception {
		OUT.delete();
		click("Calibration");
		assertEquals(Arrays.asList(W62, "06 73 00 00 00 00 00 00 00", W65, W62, "06 71 00 00 00 00 00 00 00"), written());
		ver1 window = calibrationWindow();
		assertSame(window, window.getGraphicsConfiguration().getDevice().getFullScreenWindow());
		assertEquals(0, window.flag);
		// flag starts at 0 and must follow each report 06 71 01 to 03. Report 04 hides the window
		// and resets flag to 0.
		for (int flag = 1; flag <= 3; flag++) {
			final int expected = flag;
			send("06 71 0" + flag);
			await(() -> window.flag == expected);
		}
		send("06 71 04");
		await(() -> !window.isShowing() && window.flag == 0);
	}

	@Test
	public void test6EscCancelsCalibration() throws Exception {
		// Waiting until buf[1] reads 0 clears the 0x71 that test5 left in buf before calibration
		// is opened again.
		send("06 00");
		await(() -> ver1.buf[1] == 0);
		click("Calibration");
		ver1 window = calibrationWindow();
		await(window::isShowing);
		OUT.delete();
		// The key event is dispatched synchronously, so visibility is checked at once, and only
		// the first three written lines are compared.
		window.dispatchEvent(new KeyEvent(window, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE,
				KeyEvent.CHAR_UNDEFINED));
		assertTrue(!window.isShowing());
		assertEquals(Arrays.asList(W62, "06 72 00 00 00 00 00 00 00", W65), written().subList(0, 3));
	}

	@Test
	public void test7ExitEndsWithStatusZero() throws Exception {
		// A one-element array lets the anonymous manager record the code. The empty
		// checkPermission allows everything, including the later setSecurityManager(null).
		final int[] status = { -1 };
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permission) {
			}

			public void checkExit(int code) {
				status[0] = code;
				// Throwing blocks the real exit, so the test JVM survives. The exception is
				// swallowed around the click.
				throw new SecurityException("exit " + code);
			}
		});
		try {
			click("Exit");
		} catch (SecurityException e) {
		} finally {
			System.setSecurityManager(null);
		}
		assertEquals(0, status[0]);
	}

	static TrayIcon trayIcon() {
		return SystemTray.getSystemTray().getTrayIcons()[0];
	}

	static void assertState(ImageIcon image, String toolTip) {
		assertSame(image.getImage(), trayIcon().getImage());
		assertEquals(toolTip, trayIcon().getToolTip());
	}

	static void click(String label) {
		PopupMenu menu = trayIcon().getPopupMenu();
		// Dispatches to every item whose label matches. An unknown label does nothing.
		for (int i = 0; i < menu.getItemCount(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getLabel().equals(label))
				item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand()));
		}
	}

	static ver1 calibrationWindow() {
		// Returns the first ver1 frame, or null if none has been created.
		for (Frame frame : Frame.getFrames())
			if (frame instanceof ver1)
				return (ver1) frame;
		return null;
	}

	static void send(String report) throws Exception {
		// APPEND without CREATE throws NoSuchFileException while PANEL is deleted.
		Files.write(PANEL.toPath(), (report + "\n").getBytes(), StandardOpenOption.APPEND);
	}

	static List<String> written() throws Exception {
		return Files.readAllLines(OUT.toPath());
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// A 10-second deadline, polled every 20 ms. Overrunning it fails the test with "timed
		// out".
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
