/*
 * A single-window Swing POP3 client that keeps one account in config.ini, downloads its messages
 * into a profile folder as numbered .msg files, and lists and shows them. If an account exists,
 * the constructor builds the window and then runs connection(). That method calls connect, login,
 * getMail, disconnect and printMail in that order over the shared in, out and sock fields. getMail
 * writes the N.msg files and the LastMail line of the config. printMail and the list's
 * double-click handler only read those files back, decoding headers with decode and escaping them
 * with escapeHtml before they go into HTML labels. The new-account dialog validates its fields
 * through propertyChange and appends a profile section to the config, storing the password through
 * the encryptString substitution that login reverses with decryptString.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import biz.source_code.base64Coder.Base64Coder;

/**
 * Acts as its own listener: actionPerformed handles each menu item it creates plus the create
 * button, and propertyChange handles the dialog's text fields.
 */
public class Client implements ActionListener, PropertyChangeListener {

	JFrame frame;
	JLabel  statusBar;

	JMenuBar menuBar;
	JMenu menu;

	/**
	 * actionPerformed compares these items by identity to pick the action.
	 */
	JMenuItem new_account, delete_account, sync, exit, debug, help, about;

	public final static int WIDTH = 950;
    public final static int HEIGHT = 500;

    JList list;
    DefaultListModel listModel;
	JScrollPane scroll;

	JPanel messagePanel;
	JLabel message;

	Account account;

	public static final String CONFIG="config.ini";

	BufferedReader in;
	PrintWriter out;
	Socket sock;
	/**
	 * Applies only to establishing the TCP connection in connect; no read timeout is set on the
	 * socket.
	 */
	int timeoutMs = 2000;

	JFrame newaccount;
	JButton makenewaccount;
	/**
	 * Four fields in labeltext order: host, port, account name and the header-only size limit in
	 * kB; actionPerformed reads them back by index.
	 */
	JFormattedTextField[] field;
	String[] labeltext;
	/**
	 * Set by propertyChange; the create button is enabled only while all four are true.
	 */
	boolean field0Valid=false, field1Valid=false, field2Valid=false, field3Valid=false;
	JPasswordField password;
	JComboBox deleteList;
	
	/**
	 * abc and key list the same 36 characters in different orders, so the substitution is
	 * one-to-one and reversible; characters in neither, such as uppercase letters, pass through
	 * unchanged. For example 'a' (abc index 0) becomes '9' (key index 0).
	 */
	String abc = "abcdefghijklmnopqrstuvwxyz0123456789", key = "9876543210zyxwvutsrqponmlkjihgfedcba";
	
	public Client()
	{
		// The window must exist first, because deleteAccount and setLabel below use listModel,
		// message and statusBar, which main_window creates.
		main_window();

		account=new Account();
		// A host plus a non-zero port counts as a configured account; the same test gates
		// newAccount and the delete menu item.
		if(account.getHost()!=null && account.getPort()!=0)
		{
			connection();
		}
		else
		{
			deleteAccount();
			setLabel("Nincs POP3 levelezőfiók!" ,statusBar);
			makeWarning(
					"Nem találtam levelezőfiókot!",
					"Vegyél fel egyet a Fájl->Új postafiók menüpont segítségével!",
					"success"
				  );
		}
	}

	public void connection()
	{
		account=new Account();
		// The && short-circuits: login runs only after connect succeeded, and mail is fetched only
		// after login returned true. disconnect comes before printMail because printMail reads
		// only the saved files, not the socket.
		if(connect(account.getHost(),account.getPort()) && login(account.getAccount()))
		{
			getMail();
			disconnect();
			printMail();
		}
	}

	public boolean connect(String host, int port)
	{
		try
		{
			setLabel("Kapcsolódás a kiszolgálóhoz...",statusBar);
			try
			{
				 InetAddress addr = InetAddress.getByName(host);
			     SocketAddress sockaddr = new InetSocketAddress(addr, port);

	             sock = new Socket();

	             // Uses the timeoutMs limit, so an unreachable host fails after 2000 ms with
	             // SocketTimeoutException.
	             sock.connect(sockaddr, timeoutMs);
	             // Autoflush is on, so each println is sent at once; the reader and writer stay in
	             // fields for login, getMail and disconnect.
	             out = new PrintWriter ( sock.getOutputStream(), true );
	 			 in = new BufferedReader ( new InputStreamReader( sock.getInputStream() ) );
	 			 setLabel("Kapcsolódva a(z) "+host+" kiszolgálóhoz.",statusBar);
	 			 return true;
			} catch (SocketTimeoutException e)
			{
				e.printStackTrace();
				setLabel("Sikertelen kapcsolódás!",statusBar);
				makeWarning("Időtúllépés", "", "error");
			}
		} catch (UnknownHostException e)
		{
			e.printStackTrace();
			setLabel("Sikertelen kapcsolódás!",statusBar);
			makeWarning("A host nem létezik", "Host: "+host, "error");
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setLabel("Sikertelen kapcsolódás!",statusBar);
			makeWarning("I/O hiba", "", "error");
		}
		// Reached only from a catch, so callers get false after a warning dialog has been shown.
		return false;
	}

	public void disconnect()
	{
		try
		{
			// The single QUIT reply line is read and discarded before the streams and socket are
			// closed.
			out.println ("QUIT");
			in.readLine();
			in.close();
			out.close();
			sock.close();
		} catch (IOException e)
		{
			e.printStackTrace();
			setLabel("Hiba! Nem tudtam bezárni a socketot!",statusBar);
			makeWarning("I/O hiba", "", "error");
		}
	}

	/**
	 * Walks the POP3 authorisation steps in order: server greeting, USER, then PASS. Each reply
	 * must start with +OK; the first rejection shows a dialog naming that step and returns false.
	 */
	public boolean login(String account)
	{
		String read;
		try
		{
				//USER <user>
				read=in.readLine();
				if ( read.substring(0,3).equals("+OK") )
				{
					out.println ("USER "+account);
					out.flush();
					read=in.readLine();
					if ( read.substring(0,3).equals("+OK") )
					{
						//PASS <pass>
						out.println ("PASS "+decryptString(this.account.getKey()));
						out.flush();
						//+OK maildrop, ready
						read=in.readLine();
						if ( read.substring(0,3).equals("+OK") )
						{
							makeWarning("Sikeres bejelentkezés!", account, "success");
							setLabel("Sikeres bejelentkezés!",statusBar);
							return true;
						}
						else
						{
							setLabel("Hiba! A szerver nem nyugtázta a parancsot!",statusBar);
							makeWarning("Érvénytelen jelszó!", "", "error");
							return false;
						}
					}
					else
					{
						setLabel("Hiba! A szerver nem nyugtázta a parancsot!",statusBar);
						makeWarning("Érvénytelen felhasználó!", "", "error");
						return false;
					}
				}
				else
				{
					setLabel("Hiba! A szerver nem nyugtázta a parancsot!",statusBar);
					makeWarning("Hiba a kapcsolat felépítésében!", "", "error");
					return false;
				}
		} catch (IOException e) { e.printStackTrace(); }
		// Reached after an IOException, which is printed but not shown to the user.
		return false;
	}

	/**
	 * Runs only after a successful login. It saves every message reported by STAT into the profile
	 * folder, stamps LastMail in the config and reports how many files were newly written.
	 */
	public void getMail() {
		File folder = new File(account.getProfileName());
		if (!folder.exists())
		{

			boolean success = folder.mkdir();
			if (!success)
			{
				makeWarning("Nem tudtam létrehozni a profil könyvtárát!", "", "error");
			}
		}
		// count holds the files written in this run, shown in the closing dialog.
		int count=0;
		// With DeleteMails the server numbers its mails from 1 again, so they follow the saved ones
		int saved = account.isDeleteMails() ? folder.list().length : 0;
		String read;
		try
		{
			out.println ("STAT");
			out.flush();
			read=in.readLine();
			// STAT answers like "+OK 3 4200": substring(4) drops "+OK ", so result[0] is the
			// message count (3) and the loop runs i = 1..3.
			String[] result = read.substring(4).split(" ");
			for (int i=1; i<Integer.parseInt(result[0])+1; i++)
			{
				// Files are named by position, so with saved = 5 and i = 2 the message goes to
				// 7.msg. An existing file means the message was already fetched, so it is neither
				// downloaded nor counted again.
				File mail = new File(account.getProfileName()+"/"+(saved+i)+".msg");
				if (!mail.exists())
				{
					count++;
					FileWriter fstream = new FileWriter(mail);
		  		    BufferedWriter outfile = new BufferedWriter(fstream);
					out.println ("LIST "+i);
					out.flush();
					// LIST n answers "+OK n size", so token 2 is the size in bytes used by the
					// header-only rule.
					int mailSize = Integer.parseInt(in.readLine().split(" ")[2]);
					out.println ("RETR "+i);
					out.flush();
					boolean firstEmptyLine = false;
					// A line holding only "." ends the RETR reply.
					while( !(read=in.readLine()).equals("."))
					{
						// The first empty line separates headers from body. The flag is set before
						// writing, so in header-only mode the blank line itself is not saved.
						if(read.equals("")) firstEmptyLine = true;

						// OnlyHeader 0 disables the limit. The size is compared in whole kB using
						// integer division: with a limit of 50, a 51199-byte mail gives 49 and is
						// saved fully, while an 80000-byte mail gives 78 and keeps only its
						// headers.
						if ( account.getOnlyHeader() > 0 )
						{
							// Above the size limit only the header part is saved
							if ( mailSize/1024 > account.getOnlyHeader() )
							{
								if(!firstEmptyLine)
								{
			  					  	outfile.write(read);
			  					  	outfile.newLine();
								}
							}
							else
							{
								outfile.write(read);
								outfile.newLine();
							}
						}
						else
						{
							outfile.write(read);
			  		    	outfile.newLine();
						}
					}
					outfile.close();
					fstream.close();
				}
				// With DeleteMails, every listed message is marked for deletion, including ones
				// skipped because their file existed. The server carries out DELE when disconnect
				// sends QUIT.
				if(account.isDeleteMails())
				{
					out.println ("DELE "+i);
					out.flush();
					// The reply is read only to keep requests and responses in step.
					read=in.readLine();
				}
			}
		}
		catch (IOException e){e.printStackTrace();}

		try
		{
			// The config is rewritten through a .tmp copy that then replaces the original.
			File inFile = new File(Client.CONFIG);
			File tempFile = new File(inFile.getAbsolutePath() + ".tmp");
			FileInputStream input = new FileInputStream(Client.CONFIG);
			DataInputStream in = new DataInputStream(input);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			FileWriter fstream = new FileWriter(inFile.getAbsolutePath()+".tmp", false);
  		    BufferedWriter out = new BufferedWriter(fstream);

			// Copy the config, replacing the LastMail line with the current time
			while ((strLine = br.readLine()) != null)
			{
				// Among the keys written by actionPerformed, only LastMail begins with L, so the
				// first character is enough to find it.
				if(!strLine.substring(0,1).equals("L"))
				{
					out.write(strLine);
					out.newLine();
				}
				else
				{
			  		out.write("LastMail="+now("yyyy MM dd HH:mm:ss"));
			  		out.newLine();
				}
			}
			input.close();
			in.close();
			br.close();
			out.close();
			fstream.close();

			// The original is deleted so the .tmp file can take its name.
			inFile.delete();
			tempFile.renameTo(inFile);

		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		// Shown even when the download or config rewrite failed, since both catches only print.
		makeWarning("Új levelek: "+count, "", "success");
	}
	/**
	 * Formats the current local time with the given SimpleDateFormat pattern; getMail uses it for
	 * LastMail.
	 */
	public static String now(String dateFormat)
	{
	   Calendar cal = Calendar.getInstance();
	   SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
	   return sdf.format(cal.getTime());
	}

	/**
	 * Turns a MIME encoded-word header value into display text. A value that is one character
	 * long, or that does not start with =? after quote removal, is returned unchanged apart from
	 * quote removal. Only the Q and B encodings are handled; the charset name is skipped, and an
	 * unknown encoding letter yields an empty string.
	 */
	public String decode(String encoded)
	{
		if(encoded.length()>1)
		{
			// A leading quote removes every double quote in the value, not only the outer pair.
			if(encoded.substring(0,1).equals("\""))
			{
				encoded = encoded.replace("\"","");
			}
			String decoded = "";
			if(encoded.substring(0,2).equals("=?"))
			{
				int sorszam = 0;
				// Scans for the '?' that ends the charset, starting past the one at index 1. For
				// =?UTF-8?Q?a_b?= that '?' sits at index 7, so sorszam becomes 8 (the index of Q)
				// and the text starts at 10.
				for(int i=3; i<encoded.length(); i++)
				{
					if(encoded.substring(i-1,i).equals("?"))
					{
						sorszam = i;
						break;
					}
				}
				if(encoded.substring(sorszam,sorszam+1).equals("Q"))
				{
					decoded = encoded.substring(sorszam+2,encoded.length());

					// Only the listed =XX escapes are turned into characters; any other =XX
					// sequence stays in the text.
					decoded = decoded.replace("=F6","ö");
					decoded = decoded.replace("=FC","ü");
					decoded = decoded.replace("=F3","ó");
					decoded = decoded.replace("=F5","ő");
					decoded = decoded.replace("=FA","ú");
					decoded = decoded.replace("=E9","é");
					decoded = decoded.replace("=E1","á");
					decoded = decoded.replace("=FB","ű");

					decoded = decoded.replace("=D6","Ö");
					decoded = decoded.replace("=DC","Ü");
					decoded = decoded.replace("=D3","Ó");
					decoded = decoded.replace("=D5","Ő");
					decoded = decoded.replace("=DA","Ú");
					decoded = decoded.replace("=C9","É");
					decoded = decoded.replace("=C1","Á");
					decoded = decoded.replace("=DB","Ű");

					// Continuing the example, "a_b?=" becomes "a b". Angle brackets are swapped
					// for parentheses before =3E becomes >, so a decoded > is not changed again.
					decoded = decoded.replace("_", " ");
					decoded = decoded.replace("?=", "");
					decoded = decoded.replace("<", "(");
					decoded = decoded.replace(">", ")");
					decoded = decoded.replace("=3E",">");
				}
				else
				if(encoded.substring(sorszam,sorszam+1).equals("B"))
				{
					decoded = encoded.substring(sorszam+2,encoded.length());
					// Finds the closing ?= of the Base64 text and resets sorszam to an index
					// inside decoded, one past the '?'. With a four-character payload the marker
					// is found at i = 4, so sorszam becomes 5 and decoded keeps characters 0 to 3.
					for(int i=2; i<decoded.length(); i++)
					{
						if(decoded.substring(i,i+2).equals("?="))
						{
							sorszam = i+1;
							decoded = decoded.substring(0,sorszam-1);
							break;
						}
					}
					decoded = Base64Coder.decodeString(decoded);

					// Append the address between < and >, if any
					int nyito=0, zaro=0;
					// Later '<' and '>' overwrite earlier ones, so nyito ends one past the last
					// '<' and zaro at the last '>'. When neither appears, both stay 0 and the
					// empty check below skips the suffix.
					for(int i=sorszam; i<encoded.length(); i++)
					{
						if(encoded.substring(i-1,i).equals("<"))
							nyito = i;
						else
						if(encoded.substring(i,i+1).equals(">"))
							zaro = i;

					}
					if(!encoded.substring(nyito,zaro).equals(""))
						decoded = decoded+" ("+encoded.substring(nyito,zaro)+")";
					return decoded;
				}
				return decoded;
			}
			return encoded;
		}
		else
			return encoded;
	}

	/**
	 * Rebuilds the list from the files on disk, opening 1.msg up to count.msg. Row 0 is the column
	 * header and row i+1 shows (i+1).msg, which the double-click handler relies on when it opens
	 * index.msg.
	 */
	public void printMail()
	{
		listModel.clear();
		listModel.addElement("<html><table><tr><td style='width:25px;'><b>&nbsp;&nbsp;&nbsp;</b></td><td style='width:300px;'><b>Tárgy</b></td><td style='width:250px;'><b>Feladó</b></td><td style='width:100px;'><b>Dátum</b></td></tr></table></html>");
		int count = new File(account.getProfileName()).list().length;
		for (int i=0; i<count; i++)
		{
			String date="", subject="", from="";
			try {
				FileInputStream input = new FileInputStream(account.getProfileName()+"/"+(i+1)+".msg");
				DataInputStream in = new DataInputStream(input);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String strLine;
				// Every line of the file is scanned, body included, and a later matching line
				// overwrites an earlier value.
				while ((strLine = br.readLine()) != null)
				{
				  if(strLine.length()>5)
				  {
					  if(strLine.substring(0, 5).equals("From:"))
					  {
						// Skips "From: " (six characters) before decoding.
						from=decode(strLine.substring(6, strLine.length()));
					  }
					  else
					  if(strLine.substring(0, 5).equals("Date:"))
					  {
						String date_original=strLine.substring(6, strLine.length());
						String dateArray[] = date_original.split(" ");
						// A date shaped "Wkd, D Mon YYYY hh:mm:ss zone" splits into [Wkd,, D, Mon,
						// YYYY, hh:mm:ss, zone]; elements 3, 2, 1 and 4 give year, month, day and
						// time.
						date = dateArray[3]+" "+dateArray[2]+" "+dateArray[1]+" "+dateArray[4];
					  }
				  }
				  if(strLine.length() > 8)
				  {
					  if(strLine.substring(0, 8).equals("Subject:"))
					  {
				          subject = decode(strLine.substring(9, strLine.length()));
				      }
				  }
				}
				input.close();
				in.close();
				br.close();
			 } catch (FileNotFoundException e) { e.printStackTrace();
			 } catch (IOException e) {e.printStackTrace();}
				// Values are escaped because the JList renders the row as HTML. A file that could
				// not be read still gets a row with empty cells.
				listModel.addElement("<html><table><tr><td style='width:25px;'><b>"+(i+1)+".</b></td>"+
						"<td style='width:300px;'><b>"+escapeHtml(subject)+"</b></td>"+
						"<td style='width:250px;'><b>"+escapeHtml(from)+"</b></td>"+
						"<td style='width:100px;'><b>"+escapeHtml(date)+"</b></td></tr></table></html>");
		}
	}

	/**
	 * Deletes children depth first, since File.delete removes only empty directories. It returns
	 * false at the first failure, leaving the remaining entries in place.
	 */
	public static boolean deleteDir(File dir)
	{
		if (dir.isDirectory())
		{
			String[] children = dir.list();
			for (int i=0; i<children.length; i++)
			{
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * Removes the config and the profile0 folder, and empties both the list (including its header
	 * row) and the message pane.
	 */
	public void deleteAccount()
	{
		account = new Account();
		File config = new File(Client.CONFIG);
		config.delete();

		listModel.clear();
		message.setText("");

		account = new Account();

		deleteDir(new File("profile0"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object[] options;
		int n;
		// The handler is chosen by comparing the event source with each stored component.
		if(e.getSource() == exit)
		{
			options = new Object[] { "Igen", "Nem" };
	        n = JOptionPane.showOptionDialog(exit,
	            "Biztosan kilép?",
	            "Megerősítés",
	            JOptionPane.YES_NO_OPTION,
	            JOptionPane.QUESTION_MESSAGE,
	            null,
	            options,
	            options[0]);

			// 0 is the index of the first option, Igen.
			if(n == 0)
	        	close();
		}
		else if(e.getSource() == help)
		{
			JOptionPane.showMessageDialog(null, "Sorry! Nothing there...");
		}
		else if(e.getSource() == about)
		{
			JOptionPane.showMessageDialog(null, "POP3 kliens v.1.0");
		}
		else if(e.getSource() == new_account)
		{
			newAccount();
		}
		else if(e.getSource() == sync)
		{
			connection();
		}
		else if(e.getSource() == delete_account)
		{
			// Deletion is offered only when an account is present, using the same host and port
			// test as the constructor.
			if(account.getHost()!=null && account.getPort()!=0)
			{
				options = new Object[] { "Igen", "Nem" };
		        n = JOptionPane.showOptionDialog(exit,
		            "Biztosan törölni akarja a postafiókját: "+account.getAccount()+"?",
		            "Törlés megerősítése",
		            JOptionPane.YES_NO_OPTION,
		            JOptionPane.QUESTION_MESSAGE,
		            null,
		            options,
		            options[0]);

				if(n == 0)
					deleteAccount();
			}
			else
				makeWarning("Nincs fiók", "Nem találtam postafiókot, így törölni nem lehet!", "error");

		}
		else if(e.getSource() == makenewaccount)
		{
			// The profile is named after the number of [section] lines already in the config, so
			// the first one is profile0 and a config with two sections gets profile2.
			int profile=0;
			try
			{
				String profilename;
				File f = new File(Client.CONFIG);
				if(f.exists())
				{
					FileInputStream input = new FileInputStream(Client.CONFIG);
					DataInputStream in = new DataInputStream(input);
					BufferedReader br = new BufferedReader(new InputStreamReader(in));
					String strLine;
					while ((strLine = br.readLine()) != null)
					{
						if(strLine.substring(0,1).equals("["))
							profile++;
					}
					profilename="profile"+profile;
					input.close();
					in.close();
					br.close();
				}
				else
				{
					profilename="profile0";
				}
				// Opens in append mode, so any existing sections are kept.
				FileWriter fstream = new FileWriter(Client.CONFIG , true);
				BufferedWriter out = new BufferedWriter(fstream);
				out.write("["+profilename+"]");
		    	out.newLine();
		  		out.write("Host="+field[0].getText());
		  		out.newLine();
		  		out.write("Port="+field[1].getText());
		  		out.newLine();
				out.write("Account="+field[2].getText());
				out.newLine();
				char[] pass = password.getPassword();
				// Stored after the abc/key substitution; login reverses it with decryptString.
				out.write("Key="+encryptString(new String(pass)));
				out.newLine();
				// An all-zero placeholder until the first getMail replaces this line with the
				// current time.
				out.write("LastMail="+"0000 00 00 00:00:00");
				out.newLine();
				boolean deleteMails=false;
				// The combo holds the literals from newAccount, so the selected item is the same
				// "Nem" instance compared here. The default selection is Nem, which gives false.
				if(deleteList.getSelectedItem() == "Nem")
				{
					deleteMails=false;
				}
				else
				{
					deleteMails=true;
				}
				out.write("DeleteMails="+deleteMails);
				out.newLine();
				out.write("OnlyHeader="+field[3].getText());
				out.newLine();
				out.close();
			} catch (IOException ex) {makeWarning("I/O hiba", "", "error"); return;}
			makeWarning("Az új profil sikeresen elkészült!", "", "success");
			newaccount.setVisible(false);
			// Fetches mail for the new profile right away.
			connection();
		}
	}

	/**
	 * type selects the dialog text: "error" adds a fatal-error heading and error code, "success"
	 * shows the two texts as given, and anything else shows a fallback notice. Each call blocks
	 * until the dialog is closed.
	 */
	public static void makeWarning(String errorCode, String message, String type)
	{
		if(type.equals("error"))
			JOptionPane.showMessageDialog(null, "Végzetes hiba történt!\r\nHibakód: "+errorCode+"\r\n"+message);
		else if(type.equals("success"))
			JOptionPane.showMessageDialog(null, errorCode+"\r\n"+message+"\r\n");
		else
			JOptionPane.showMessageDialog(null, "Hiba történt a hibajelentő rendszerben!");
	}

	public void close()
	{
		System.exit(0);
	}

	public void setLabel(String s, JLabel label)
	{
		label.setText(s);
	}

	/**
	 * Builds the main frame with the message list at the top, the message pane in the centre and
	 * the status bar at the bottom. It also adds the File and Help menus, whose items all report
	 * to actionPerformed.
	 */
	public void main_window()
	{
		frame = new JFrame();
		frame.setSize(WIDTH,HEIGHT);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setResizable(false);
		frame.setVisible(true);

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension windowSize = frame.getSize();
		frame.setTitle("POP3 kliens");
		// Centres the window: for a 1920x1080 screen and the 950x500 frame, the corner lands at
		// (485, 290). Math.max keeps the window on screen when the screen is smaller than the
		// frame.
		frame.setLocation(Math.max(0, (screenSize.width - windowSize.width) / 2),Math.max(0, (screenSize.height - windowSize.height) / 2));

		frame.setLayout(new BorderLayout());

		statusBar =new JLabel("");
		statusBar.setBackground(Color.white);
		frame.add("South",statusBar);

		messagePanel = new JPanel();
		messagePanel.setSize(475, 250);
		messagePanel.setLayout(new BorderLayout());

		message = new JLabel("Kattints duplán egy üzenetsorra hogy megjelenítsd!");
		message.setBorder(new EmptyBorder(4,4,4,4));

		JScrollPane messagescroll = new JScrollPane(message);
		messagePanel.add("Center",messagescroll);

		messagePanel.setVisible(true);
		frame.add("Center", messagePanel);

		listModel = new DefaultListModel();
		listModel.clear();
		// Row 0 is a header row, so message rows start at index 1.
		listModel.addElement("<html><table><tr><td style='width:25px;'><b>&nbsp;&nbsp;&nbsp;</b></td><td style='width:300px;'><b>Tárgy</b></td><td style='width:250px;'><b>Feladó</b></td><td style='width:100px;'><b>Dátum</b></td></tr></table></html>");
		list = new JList(listModel);

        MouseListener mouseListener = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
            	// Only a double click opens a message. List index n maps straight to n.msg because
            	// printMail puts file n in row n.
            	if (e.getClickCount() == 2)
                {
                    int index = list.locationToIndex(e.getPoint());
                    // Row 0 is the header row
                    if (index > 0)
                    {
                        try
                        {
                            boolean firstEmptyLine = false;
                            FileInputStream input = new FileInputStream(account.getProfileName()+"/"+index+".msg");
    						DataInputStream in = new DataInputStream(input);
    						BufferedReader br = new BufferedReader(new InputStreamReader(in));
    						String strLine;
    						message.setText("<html>");
    						while ((strLine = br.readLine()) != null)
    						{
    							// Lines before the first empty one are headers, of which only
    							// From, Date and Subject are shown. The empty line and every line
    							// after it appear as body text, each escaped and ended by <br/>.
    							if(strLine.equals(""))
    								firstEmptyLine = true;

    							if(!firstEmptyLine)
    							{
			    							if(strLine.length()>5)
			    							{
			    								if(strLine.substring(0, 5).equals("From:"))
			    								{
			    									message.setText(message.getText()+"Feladó: "+escapeHtml(decode(strLine.substring(6, strLine.length())))+"<br/>");
			    								}
			    								else
			    								if(strLine.substring(0, 5).equals("Date:"))
			    								{
			    									String date_original=strLine.substring(6, strLine.length());
			    									String dateArray[] = date_original.split(" ");
			    									message.setText(message.getText()+"Dátum: "+escapeHtml(dateArray[3]+" "+dateArray[2]+" "+dateArray[1]+" "+dateArray[4])+"<br/>");
			    								}
			    							}
			    							if(strLine.length() > 8)
			    							{
			    								if(strLine.substring(0, 8).equals("Subject:"))
			    								{
			    									message.setText(message.getText()+"Tárgy: "+escapeHtml(decode(strLine.substring(9, strLine.length())))+"<br/>");
			    								}
			    							}
    							}
			    								else
			    								{
			    									message.setText(message.getText()+escapeHtml(strLine)+"<br/>");
			    								}
                            }
    						input.close();
    						in.close();
    						br.close();
    						// The label text is built up by repeated getText concatenation and
    						// closed here.
    						message.setText(message.getText()+"</html>");
				          } catch (FileNotFoundException e1) { e1.printStackTrace();
				          } catch (IOException e1) {e1.printStackTrace();}
                    }
                }
            }
        };
        list.addMouseListener(mouseListener);

		scroll = new JScrollPane(list);
		frame.add("North",scroll);


		menuBar = new JMenuBar();

		menu = new JMenu("Fájl");
		menu.setMnemonic(KeyEvent.VK_F);
		menu.getAccessibleContext().setAccessibleDescription("Fájl menü");
		menuBar.add(menu);

		new_account = new JMenuItem("Új postafiók", KeyEvent.VK_T);
		new_account.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, ActionEvent.ALT_MASK));
		new_account.getAccessibleContext().setAccessibleDescription("Létrehoz egy új levelező fiókot.");
		new_account.addActionListener(this);
		menu.add(new_account);

		menu.addSeparator();

		delete_account = new JMenuItem("Postafiók törlése", KeyEvent.VK_T);
		delete_account.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, ActionEvent.ALT_MASK));
		delete_account.getAccessibleContext().setAccessibleDescription("Kitörli a jelenlegi fiókot.");
		delete_account.addActionListener(this);
		menu.add(delete_account);

		menu.addSeparator();

		sync = new JMenuItem("Levelek lekérdezése", KeyEvent.VK_T);
		sync.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3, ActionEvent.ALT_MASK));
		sync.getAccessibleContext().setAccessibleDescription("A jelenlegi fiók szinkronizálása.");
		sync.addActionListener(this);
		menu.add(sync);

		menu.addSeparator();

		exit = new JMenuItem("Kilépés", KeyEvent.VK_T);
		exit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_4, ActionEvent.ALT_MASK));
		exit.getAccessibleContext().setAccessibleDescription("Bezárja a programot.");
		exit.addActionListener(this);
		menu.add(exit);


		menu = new JMenu("Súgó");
		menu.setMnemonic(KeyEvent.VK_S);
		menu.getAccessibleContext().setAccessibleDescription("Súgó menü");
		menuBar.add(menu);

		help = new JMenuItem("Segítség", KeyEvent.VK_T);
		help.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_5, ActionEvent.ALT_MASK));
		help.getAccessibleContext().setAccessibleDescription("A program működésének leírása.");
		help.addActionListener(this);
		menu.add(help);

		menu.addSeparator();

		about = new JMenuItem("Névjegy", KeyEvent.VK_T);
		about.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_6, ActionEvent.ALT_MASK));
		about.getAccessibleContext().setAccessibleDescription("Verzióinformáció.");
		about.addActionListener(this);
		menu.add(about);

		frame.setJMenuBar(menuBar);
	}

	/**
	 * Revalidates only the field that fired a "value" change, which JFormattedTextField sends when
	 * an edit is committed. It then recomputes whether the create button may be used.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if(evt.getSource() == field[0])
		{
			if(field[0].getText().equals("") )
			{
				field[0].setBackground(Color.red);
				field0Valid=false;
			}
			else
			{
				field[0].setBackground(Color.white);
				field0Valid=true;
			}
		}
		else if(evt.getSource() == field[1])
		{
			try
			{
				// Valid ports are 1 to 65535; text that is not a number is treated as invalid
				// through the catch.
				if( Integer.parseInt(field[1].getText())>0 && Integer.parseInt(field[1].getText())<65536 )
				{
					field[1].setBackground(Color.white);
					field1Valid=true;
				}
				else
				{
					field[1].setBackground(Color.red);
					field1Valid=false;
				}
			} catch (NumberFormatException e)
			{
				field[1].setBackground(Color.red);
				field1Valid=false;
			}
		}
		else if(evt.getSource() == field[2])
		{
			if(field[2].getText().equals("") )
			{
				field[2].setBackground(Color.red);
				field2Valid=false;
			}
			else
			{
				field[2].setBackground(Color.white);
				field2Valid=true;
			}
		}
		else if(evt.getSource() == field[3])
		{
			try
			{
				// 0 means no header-only limit, so zero is accepted; negative numbers are not.
				if( Integer.parseInt(field[3].getText())>=0 )
				{
					field[3].setBackground(Color.white);
					field3Valid=true;
				}
				else
				{
					field[3].setBackground(Color.red);
					field3Valid=false;
				}
			} catch (NumberFormatException e)
			{
				field[3].setBackground(Color.red);
				field3Valid=false;
			}
		}

		if(
				field0Valid==true &&
				field1Valid==true &&
				field2Valid==true &&
				field3Valid==true
		)
			makenewaccount.setEnabled(true);
		else
			makenewaccount.setEnabled(false);
	}


	/**
	 * Opens the account dialog only when no account exists; otherwise it explains that the current
	 * account must be deleted first.
	 */
	public void newAccount()
	{
		if(account.getHost()==null || account.getPort()==0)
		{
			newaccount = new JFrame();
			newaccount.setSize(600,255);
			newaccount.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
			newaccount.setResizable(false);
			newaccount.setVisible(true);

			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
				Dimension windowSize = newaccount.getSize();
			newaccount.setTitle("Új POP3 fiók létrehozása");
			newaccount.setLocation(Math.max(0, (screenSize.width - windowSize.width) / 2),Math.max(0, (screenSize.height - windowSize.height) / 2));

			labeltext=new String[] { "Kiszolgáló", "Port", "Felhasználónév", "<html>Csak a fejlécek letöltése, ha nagyobb mint x kB: <br/>(Ha 0, akkor mindig letölti a levél törzsét is.)</html>" };
			// Four labelled fields plus the password, delete-choice and button rows make
			// labeltext.length + 3 = 7 rows of two cells.
			newaccount.setLayout(new GridLayout(labeltext.length+3, 2));

			field=new JFormattedTextField[labeltext.length];
			for(int i=0; i<labeltext.length; i++)
			{
				JLabel label = new JLabel();
				label.setText(labeltext[i]+":");
				label.setBorder(new EmptyBorder(4,4,4,4));
				newaccount.add(label);
				field[i] =new JFormattedTextField();
				// Listening to the value property ties each field to propertyChange.
				field[i].addPropertyChangeListener("value", this);
				newaccount.add(field[i]);
			}

			JLabel passlabel = new JLabel("Jelszó:");
			passlabel.setBorder(new EmptyBorder(4,4,4,4));
			newaccount.add(passlabel);
			password = new JPasswordField();
			newaccount.add(password);

			JLabel deletelabel = new JLabel("Törölje a letöltött leveleket a szerverről?");
			deletelabel.setBorder(new EmptyBorder(4,4,4,4));
			newaccount.add(deletelabel);
			String[] deleteMails = {"Igen", "Nem"};
			deleteList = new JComboBox(deleteMails);
			// Index 1 selects Nem, so downloaded mail stays on the server unless the user changes
			// it.
			deleteList.setSelectedIndex(1);
			newaccount.add(deleteList);

			// An empty label fills the left cell so the button sits in the right column.
			newaccount.add(new JLabel(""));
			makenewaccount = new JButton("Létrehoz");
			// Stays disabled until propertyChange has seen valid values in all four fields; the
			// password is not checked.
			makenewaccount.setEnabled(false);
			makenewaccount.addActionListener(this);
			newaccount.add(makenewaccount);
		}
		else
		{
			makeWarning(
						"Már van fiók! Nem lehet újat létrehozni!",
						"Előtte törölnöd kell a létező fiókodat!",
						"success"
					  );
		}
	}

	// Encodes text for display inside the HTML of Swing components
	private static String escapeHtml(String s)
	{
		// Covers the five characters HTML treats specially; for example a<b becomes a&lt;b.
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray())
		{
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// Substitutes each character found in abc with the one at the same position in key
	private String encryptString(String str)
	{
		String result=str;
		// Each position is visited once, left to right, so a character already replaced is not
		// mapped again. For example 'b' at abc index 1 becomes key index 1, '8'.
		for(int i=0; i<result.length(); i++)
		{
			for(int j=0; j<abc.length(); j++)
			{
				if(result.substring(i, i+1).equals(abc.substring(j, j+1)))
				{
					StringBuffer buf = new StringBuffer(result);
				    buf.setCharAt(i, key.charAt(j));
				    result = buf.toString();
				    break;
				}
			}
		}
		return result;
	}

	// Reverses encryptString
	private String decryptString(String str)
	{
		String result=str;
		for(int i=0; i<result.length(); i++)
		{
			for(int j=0; j<key.length(); j++)
			{
				// Finding the character in key and taking abc at the same index undoes
				// encryptString: '8' is key index 1 and returns to 'b'.
				if(result.substring(i, i+1).equals(key.substring(j, j+1)))
				{
					StringBuffer buf = new StringBuffer(result);
				    buf.setCharAt(i, abc.charAt(j));
				    result = buf.toString();
				    break;
				}
			}
		}
		return result;
	}

	public static void main(String[] args) {
		// Creating the Client on the Swing event thread means the window setup and the
		// constructor's first connection and download also run there.
		SwingUtilities.invokeLater(new Runnable() {
	      public void run() {
	    	  new Client();
	      }
	    });
	}
}
