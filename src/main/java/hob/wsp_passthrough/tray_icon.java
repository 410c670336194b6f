package hob.wsp_passthrough;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;

/**
 * This class is used to represent the tray icon for the passthrough.
 * This makes sure the user knows what this passthrough is doing and which connection count is active.
 * 
 */
public class tray_icon {
	
	/**
	 * The tray icon used by this class, null if the system tray is not supported.
	 */
	private final TrayIcon dsc_trayicon;
	
	/**
	 * Constructor which creates our tray icon.
	 */
	public tray_icon() {
		dsc_trayicon = SystemTray.isSupported() ? new TrayIcon(new ImageIcon(getClass().getResource("res/images/trayicon.png")).getImage()) : null;
	}
	
	/**
	 * This method displays our tray icon.
	 */
	public void m_show_tray() {
		//Show error if the tray is not supported.
		if (!SystemTray.isSupported()) {
			System.out.println("SystemTray is not supported");
			return;
		}
		
		//Create tray popup menu and current system tray.
		PopupMenu dsl_popup = new PopupMenu();
		SystemTray dsl_tray = SystemTray.getSystemTray();

		//Create exit menu item.
		MenuItem dsl_item_exit = new MenuItem("Exit");
		dsl_item_exit.addActionListener(new ActionListener() {
			//If the user clicks on the exit menu entry in the system tray we will close this application.
			@Override
			public void actionPerformed(ActionEvent e) {
				main_class.m_exit(0);
			}
		});
		
		//Add the exit menu item.
		dsl_popup.add(dsl_item_exit);
		dsc_trayicon.setPopupMenu(dsl_popup);

		//Show the tray icon.
		try {
			dsl_tray.add(dsc_trayicon);
		} catch (AWTException e) {
			System.out.println("TrayIcon could not be added.");
		}
		
		//Set the tray icon tooltip..
		m_set_connection_count(0);
	}
	
	/**
	 * Will set the tooltip information for the tray icon.
	 * Information displayed here will be:
	 * - Open connection count.
	 */
	public void m_set_connection_count(int inp_count) {
		if (dsc_trayicon != null) dsc_trayicon.setToolTip("Proxy connection to the HOB RD VPN.\n" + "\n" + "Open Connections: " + inp_count);
	}
}
