/*
 * Runs a system-tray service for one USB HID device, found by its vendor and product id.
 * Construction loads a native library copied from the classpath, builds the tray menu, prints the
 * attached HID devices, then opens the device and stays in a read loop that fills the static buf,
 * retrying every few seconds whenever the device cannot be opened or read. Menu actions send
 * 9-byte command reports through the shared wr array. Calibration also opens a full-screen frame
 * whose timer task polls buf and sets flag, which paint uses to place a crosshair near one of the
 * four screen corners.
 */
package com.ralviTor.Main;

import com.codeminders.hidapi.HIDDevice;
import com.codeminders.hidapi.HIDDeviceInfo;
import com.codeminders.hidapi.HIDManager;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class ver1 extends JFrame {
	private static TrayIcon trayIcon;
	private PopupMenu popMenu;
	private MenuItem exit, show, recalibration, calibration;
	private SystemTray systemTray;
	/**
	 * Screen size is read once, when the frame is built; paint derives every crosshair position
	 * from width and height.
	 */
	Dimension screenDimension = Toolkit.getDefaultToolkit().getScreenSize(); // 获得屏幕大小尺寸

	// 获得屏幕各尺寸位置
	public int width = (int) screenDimension.getWidth();
	public int height = (int) screenDimension.getHeight();
	/**
	 * Selects the crosshair corner in paint: 0 top-right, 1 top-left, 2 bottom-left, 3
	 * bottom-right; StateTask sets it from buf and the Escape handler resets it.
	 */
	int flag = 0;

	static String hs;
	JPanel panel1;

	/**
	 * Stays null until readDevice or one of the reconnect loops assigns it.
	 */
	static HIDManager hid_mgr = null;
	static ImageIcon imagestar = new ImageIcon(ver1.class.getResource("/image/start.png")); // 可用鼠标
	static ImageIcon imageend = new ImageIcon(ver1.class.getResource("/image/closed.png"));// 不可用鼠标

	private static final long READ_UPDATE_DELAY_MS = 50;
	// tacteasy 的PID,VID
	static final int VENDOR_ID = 0x10C4;
	static final int PRODUCT_ID = 0x81A5;

	private static final int BUFSIZE = 2048;
	static HIDDevice dev;
	/**
	 * One 9-byte report buffer reused by every command method, each of which overwrites all nine
	 * bytes before writing, so no earlier command's bytes carry over.
	 */
	static byte[] wr = new byte[9];
	/**
	 * Filled by read on the reading thread and polled by StateTask on its timer thread; only the
	 * first three bytes are inspected there.
	 */
	static byte[] buf = new byte[BUFSIZE];

	public ver1() {

		// init runs first so the library it loads is in place before listDevices and readDevice go
		// through HIDManager.
		init();
		systray();
		listDevices();
		// readDevice ends in read's endless loop, so the constructor does not return while the
		// device keeps answering.
		readDevice();

	}

	public void init() {
		// LOADING THE LIBRARY FILE INTO A TEMP FOLDER

		String arch = System.getProperty("os.arch");

		String library;

		// An architecture string containing 64, such as amd64 or x86_64, picks the 64-bit library;
		// one like x86 picks the 32-bit one.
		if (arch.contains("64")) {
			library = "libeServer-64.jnilib";
		} else {
			library = "libeServer-32.jnilib";
		}

		try {
			InputStream libSrc = getClass().getClassLoader().getResourceAsStream(
					"jni/" + library);
			// A missing resource returns quietly and nothing is loaded.
			if (libSrc == null)
				return;

			// System.load needs a real file path, so the classpath resource is copied into a temp
			// file first.
			File libFile = File.createTempFile("tacteasy", ".lib");
			byte[] buf = new byte[16384];
			int count;

			OutputStream libDest = new FileOutputStream(libFile);

			// read returns -1 at end of stream, so the loop only stops there or on a zero-length
			// read.
			while ((count = libSrc.read(buf)) > 0)
				libDest.write(buf, 0, count);

			libSrc.close();

			libDest.close();

			System.load(libFile.getAbsolutePath());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void destroy() {

		if (hid_mgr != null) {
			hid_mgr.release();
		}
	}

	public void systray() {
		// When the tray is unsupported, no icon or menu items are created and trayIcon stays null.
		if (SystemTray.isSupported()) { // 判断系统是否支持系统托盘
			trayIcon = new TrayIcon(imagestar.getImage()); // 创建托盘图标
			trayIcon.setToolTip("Service to normal");// 提示信息
			popMenu = new PopupMenu(); // 创建弹出式菜单
			recalibration = new MenuItem("Recalibration"); // 创建菜单项
			calibration = new MenuItem("Calibration");
			exit = new MenuItem("Exit");
			show = new MenuItem("About...");
			// 将菜单项添加到弹出式菜单中
			popMenu.add(recalibration);
			popMenu.add(calibration);
			popMenu.add(exit);

			// 为弹出式菜单添加事件处理
			trayIcon.setPopupMenu(popMenu); // 为托盘图标加弹出菜单
			systemTray = SystemTray.getSystemTray(); // 获取系统托盘
			try {
				systemTray.add(trayIcon); // 为系统托盘加托盘图标
			} catch (AWTException e) {
				e.printStackTrace();
			}

			// Closes the device and releases the manager before System.exit ends the process.
			exit.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {

					try {
						if (dev != null)
							dev.close();
						hid_mgr.release();
						System.gc();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					System.exit(0); // 直接退出
				}

			});
			// Sends write62, recalibration's two reports, write62 again, then the calibration
			// report, with pauses that add up to about 250 ms on the event thread, and finally
			// opens the full-screen frame.
			calibration.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						write62();
						Thread.sleep(50);
						recalibration();
						Thread.sleep(100);
						write62();
						Thread.sleep(50);
						calibration();
						showFrame();

					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					// Prints buf[2] as it stands now, which may be from a report read before this
					// sequence.
					System.out.println(buf[2]);
				}
			});
			recalibration.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						write62();
						Thread.sleep(50);
						recalibration();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			});

		}
	}

	/**
	 * Each call schedules a new StateTask, 100 ms from now and then every 50 ms, and registers
	 * another application-wide key listener.
	 */
	public void showFrame() {
		panel1 = new JPanel();
		panel1.setBackground(Color.WHITE);
		setBackground(Color.WHITE);
		Timer timer = new Timer();
		timer.schedule(new StateTask(), 100, 50);
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
			public void eventDispatched(AWTEvent e) {

				if (e.getID() == KeyEvent.KEY_PRESSED) {
					KeyEvent evt = (KeyEvent) e;
					// Escape sends write62 and then exit's two reports, closes the frame and
					// resets flag so the next showing starts at the top-right mark.
					if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
						try {
							write62();
							Thread.sleep(50);
							exit();
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						dispose();
						flag = 0;
					}
				}
			}
		}, AWTEvent.KEY_EVENT_MASK);
		Container container = getContentPane();
		container.add(panel1);
		// setUndecorated has to run while the frame is not displayable, so it comes before the
		// full-screen switch that shows it.
		setUndecorated(true);

		getGraphicsConfiguration().getDevice().setFullScreenWindow(this); // 全屏显示
		setVisible(true);

	}

	/**
	 * Draws a blue cross, 3 px thick, with arms 50 px either side of its centre; on a 1920x1080
	 * screen flag 1 centres it at (192,108), with the vertical arm running from y 58 to 158.
	 */
	public void paint(Graphics g) {
		super.paint(g);
		Graphics2D g2d = (Graphics2D) g;
		g2d.setPaint(Color.BLUE);
		g2d.setStroke(new BasicStroke(3));

		System.out.println(flag + "--==");
		if (flag == 1) {
			g2d.drawLine(width / 10, height / 10 - 50, width / 10, height / 10 + 50);
			g2d.drawLine(width / 10 - 50, height / 10, width / 10 + 50, height / 10);
			System.out.println(flag + "1");
		} else if (flag == 0) {
			g2d.drawLine(9 * width / 10, height / 10 - 50, 9 * width / 10, height / 10 + 50);
			g2d.drawLine(9 * width / 10 - 50, height / 10, 9 * width / 10 + 50, height / 10);
			System.out.println(flag + "--");
		} else if (flag == 3) {
			g2d.drawLine(9 * width / 10, 9 * height / 10 - 50, 9 * width / 10, 9 * height / 10 + 50);
			g2d.drawLine(9 * width / 10 - 50, 9 * height / 10, 9 * width / 10 + 50, 9 * height / 10);
			System.out.println(flag + "--");
		} else if (flag == 2) {
			g2d.drawLine(width / 10, 9 * height / 10 - 50, width / 10, 9 * height / 10 + 50);
			g2d.drawLine(width / 10 - 50, 9 * height / 10, width / 10 + 50, 9 * height / 10);
			System.out.println(flag + "--");
		}

	}

	public static void main(String args[]) {
		new ver1();
	}

	/**
	 * Any IOException from the write is only printed, so callers carry on with their pauses and
	 * later reports.
	 */
	public static void write62() {

		try {
			wr[0] = 0x06;
			wr[1] = 0x62;
			wr[2] = 0;
			wr[3] = 0;
			wr[4] = 0;
			wr[5] = 0;
			wr[6] = 0;
			wr[7] = 0;
			wr[8] = 0;
			dev.write(wr);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Two reports 50 ms apart; the second is byte for byte the same as the one star sends.
	 */
	public void exit() {
		try {
			wr[0] = 0x06;
			wr[1] = 0x72;
			wr[2] = 0;
			wr[3] = 0;
			wr[4] = 0;
			wr[5] = 0;
			wr[6] = 0;
			wr[7] = 0;
			wr[8] = 0;
			dev.write(wr);

			Thread.sleep(50);

			wr[0] = 0x06;
			wr[1] = 0x65;
			wr[2] = 1;
			wr[3] = 0;
			wr[4] = 0;
			wr[5] = 0;
			wr[6] = 0;
			wr[7] = 6;
			wr[8] = 0;
			dev.write(wr);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("5-No device found");
			
		}
	}

	/**
	 * Same two-report pattern as exit; only the second byte of the first report differs.
	 */
	public void recalibration() {

		try {
			wr[0] = 0x06;
			wr[1] = 0x73;
			wr[2] = 0;
			wr[3] = 0;
			wr[4] = 0;
			wr[5] = 0;
			wr[6] = 0;
			wr[7] = 0;
			wr[8] = 0;
			dev.write(wr);

			Thread.sleep(50);

			wr[0] = 0x06;
			wr[1] = 0x65;
			wr[2] = 1;
			wr[3] = 0;
			wr[4] = 0;
			wr[5] = 0;
			wr[6] = 0;
			wr[7] = 6;
			wr[8] = 0;
			dev.write(wr);
		} catch (IOException e) {
			System.out.println("3-No device found");
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void calibration() {

		try {
			wr[0] = 0x06;
			wr[1] = 0x71;
			wr[2] = 0;
			wr[3] = 0;
			wr[4] = 0;
			wr[5] = 0;
			wr[6] = 0;
			wr[7] = 0;
			wr[8] = 0;
			dev.write(wr);
		} catch (IOException e) {
			System.out.println("2-No device found");
			
		}
	}

	public static void star() {

		try {
			wr[0] = 0x06;
			wr[1] = 0x65;
			wr[2] = 1;
			wr[3] = 0;
			wr[4] = 0;
			wr[5] = 0;
			wr[6] = 0;
			wr[7] = 6;
			wr[8] = 0;
			dev.write(wr);
		} catch (IOException e) {
			System.out.println("1-No device found");
			
		}
	}

	/**
	 * Blocks on dev.read, prints each byte of the report to stderr as two lowercase hex digits,
	 * then waits 50 ms; a byte of -1 becomes 255 and prints ff, and 10 prints 0a thanks to the
	 * leading zero.
	 */
	public static void read() {

		while (true) {
			try {

				int n = dev.read(buf);
				for (int i = 0; i < n; i++) {
					int v = buf[i];
					if (v < 0)
						v += 256;
					hs = Integer.toHexString(v);
					if (v < 16)
						System.err.print("0");
					System.err.print(hs + " ");
				}

				System.err.println("");

				System.err.println("");
				Thread.sleep(READ_UPDATE_DELAY_MS);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			} catch (IOException ioe) {
				// On a read failure the tray shows the disconnected icon and the device is
				// reopened every 3 s; after a success read is entered again from inside this call.
				trayIcon.setImage(imageend.getImage());
				trayIcon.setToolTip("Device is not connected");
				while (true) {
					try {
						Thread.sleep(3000);
						hid_mgr = HIDManager.getInstance();
						dev = hid_mgr.openById(VENDOR_ID, PRODUCT_ID, null);
						// When the device is absent, dev is null, so this call throws the
						// NullPointerException handled below, which logs and keeps retrying.
						if (dev.getSerialNumberString() != null) {
							trayIcon.setImage(imagestar.getImage());
							trayIcon.setToolTip("Service to normal");
							System.out.println("Service to normal");
							read();
							break;
						}

					} catch (InterruptedException ie) {
						ioe.printStackTrace();
					} catch (IOException e) {
						System.out.println("1-1-Waiting for connection..");
						
					} catch (NullPointerException e) {
						System.out.println("1-Waiting for connection..");
					}

				}

			}
		}
	}

	/**
	 * Opens the device, prints its strings, switches reads to blocking and hands over to read; the
	 * finally block closes the device and releases the manager if read ever returns or throws.
	 */
	private static void readDevice() {
		try {
			hid_mgr = HIDManager.getInstance();
			dev = hid_mgr.openById(VENDOR_ID, PRODUCT_ID, null);
			System.out.println("Manufacturer: " + dev.getManufacturerString() + "\n");
			System.out.println("Product: " + dev.getProductString() + "\n");
			System.out.println("Serial Number: " + dev.getSerialNumberString() + "\n");
			try {

				// In blocking mode dev.read waits for a report instead of returning at once with
				// nothing.
				dev.enableBlocking();
				read();
			} finally {
				dev.close();
				hid_mgr.release();
				System.gc();
			}

		} catch (IOException | NullPointerException ioe) {
			trayIcon.setImage(imageend.getImage());
			trayIcon.setToolTip("Device is not connected");
			while (true) {
				try {

					Thread.sleep(3000);
					hid_mgr = HIDManager.getInstance();
					dev = hid_mgr.openById(VENDOR_ID, PRODUCT_ID, null);
					if (dev.getSerialNumberString() != null) {
						trayIcon.setImage(imagestar.getImage());
						trayIcon.setToolTip("Service to normal");
						System.out.println("2-Service to normal");
						read();
						break;
					}

				} catch (InterruptedException ie) {
					ie.printStackTrace();
				} catch (IOException e) {

					System.out.println("2-1-Waiting for connection..");
				} catch (NullPointerException e) {

					System.out.println("2-Waiting for connection..");
				}

			}

		}
	}

	/**
	 * Prints every HID device the manager lists. An IOException starts a reconnect loop on a 2 s
	 * period, while a NullPointerException only logs.
	 */
	private static void listDevices() {
		try {

			HIDManager manager = HIDManager.getInstance();
			HIDDeviceInfo[] devs = manager.listDevices();
			System.err.println("Devices:\n\n");
			for (int i = 0; i < devs.length; i++) {
				System.err.println(i + ".\t" + devs[i]);
				System.err.println("---------------------------------------------\n");
			}
			System.gc();
		} catch (IOException ioe) {
			trayIcon.setImage(imageend.getImage());
			trayIcon.setToolTip("Device is not connected");
			trayIcon = new TrayIcon(imageend.getImage());
			while (true) {
				try {
					Thread.sleep(2000);
					hid_mgr = HIDManager.getInstance();
					dev = hid_mgr.openById(VENDOR_ID, PRODUCT_ID, null);
					if (dev.getSerialNumberString() != null) {
						trayIcon.setImage(imagestar.getImage());
						trayIcon.setToolTip("Service to normal");
						System.out.println("3-Service to normal");
						read();
						break;
					}

				} catch (InterruptedException ie) {
					ie.printStackTrace();
				} catch (IOException e) {

					System.out.println("3-1-Waiting for connection..");
				} catch (NullPointerException e) {

					System.out.println("3-Waiting for connection..");
				}

			}

		} catch (NullPointerException npe) {
			System.err.println("3-Device is not connected");

		}
	}

	/**
	 * Runs on the Timer thread. When buf starts with 0x06 0x71, a third byte of 1, 2 or 3 sets
	 * flag and repaints, and 4 closes the frame and resets flag to 0; any other content leaves
	 * everything unchanged.
	 */
	class StateTask extends TimerTask {
		public void run() {

			if (buf[0] == 0x06 && buf[1] == 0x71 && buf[2] == 0x01) {
				flag = 1;
				System.out.println(buf[2] + " " + flag + "==");
				repaint();
			} else if (buf[0] == 0x06 && buf[1] == 0x71 && buf[2] == 0x02) {
				flag = 2;
				System.out.println(buf[2] + " " + flag + "==");
				repaint();
			} else if (buf[0] == 0x06 && buf[1] == 0x71 && buf[2] == 0x03) {
				flag = 3;
				System.out.println(buf[2] + " " + flag + "==");
				repaint();
			} else if (buf[0] == 0x06 && buf[1] == 0x71 && buf[2] == 0x04) {
				System.out.println(buf[2] + " " + flag + "==");
				// The frame closes without a repaint, so the reset flag is only drawn the next
				// time it is painted.
				dispose();
				flag = 0;
			}
		}
	}
}
