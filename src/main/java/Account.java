/*
 * Holds one mail account's connection and fetch settings, which the constructor fills from the
 * file named by Client.CONFIG. The constructor reads that file line by line, skips empty lines,
 * and picks the field by each line's first character. It then cuts a fixed number of leading
 * characters off the line and passes the rest to the matching setter. Every setter overwrites its
 * field, so when several bracketed profiles appear, the last value read for each field wins.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

// Accounts kezelése
public class Account {
    /**
     * The defaults remain when the file is absent or has no line for a field.
     */
    private String host = "";
    private int port = 0;
    private String account = "";
    private String profileName = "";
    private String key = "";
    private String lastMail = "";
    private boolean deleteMails = false;
    private int onlyHeader = 0;

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLastMail() {
        return lastMail;
    }

    public void setLastMail(String lastMail) {
        this.lastMail = lastMail;
    }

    public boolean isDeleteMails() {
        return deleteMails;
    }

    public void setDeleteMails(boolean deleteMails) {
        this.deleteMails = deleteMails;
    }

    public int getOnlyHeader() {
        return onlyHeader;
    }

    public void setOnlyHeader(int onlyHeader) {
        this.onlyHeader = onlyHeader;
    }
    
    
    public Account() {
        int profileCount = 0;
        // Fájl beolvasás
        try {
            File configFile = new File(Client.CONFIG);
            // A missing file is not an error: the constructor returns with the defaults and shows
            // no warning.
            if (configFile.exists()) {  
                FileInputStream fileInput = new FileInputStream(Client.CONFIG);
                DataInputStream dataInput = new DataInputStream(fileInput);
                BufferedReader reader = new BufferedReader(new InputStreamReader(dataInput));

                String strLine;
                while ((strLine = reader.readLine()) != null) {
                    if (strLine.isEmpty()) {
                        continue;
                    }
                    // Each branch assumes a fixed-length prefix before the value, so a line
                    // shorter than its offset throws StringIndexOutOfBoundsException, which the
                    // IOException handler does not catch.
                    if (strLine.substring(0, 1).equals("[")) {
                        ++profileCount;
                        // Drops the first and last characters, so "[work]" gives "work".
                        setProfileName(strLine.substring(1, strLine.length()-1));
                    }
                    else if (strLine.substring(0, 1).equals("H")) {
                        setHost(strLine.substring(5, strLine.length()));
                    }
                    else if (strLine.substring(0, 1).equals("P")) {
                        // Parses everything after the first five characters, so a nine-character
                        // line yields its last four; a non-numeric tail throws
                        // NumberFormatException, which is also not caught here.
                        setPort(Integer.parseInt(strLine.substring(5, strLine.length())));
                    }
                    else if (strLine.substring(0, 1).equals("A")) {
                        setAccount(strLine.substring(8, strLine.length()));
                    }
                    else if (strLine.substring(0, 1).equals("K")) {
                        setKey(strLine.substring(4, strLine.length()));
                    }
                    else if (strLine.substring(0, 1).equals("L")) {
                        setLastMail(strLine.substring(9, strLine.length()));
                    } 
                    else if (strLine.substring(0, 1).equals("D")) {
                        // parseBoolean gives true only for "true" in any letter case; any other
                        // text gives false.
                        setDeleteMails(Boolean.parseBoolean(strLine.substring(12, strLine.length())));
                    } 
                    else if (strLine.substring(0, 1).equals("O")) {
                        setOnlyHeader(Integer.parseInt(strLine.substring(11, strLine.length())));
                    } 

                }            
            
                fileInput.close();
                dataInput.close();
                reader.close();
            }
        }
        catch (IOException ex) {
            // I/O hiba
            Client.makeWarning("I/O hiba", "", "error");
        }
    }
}
