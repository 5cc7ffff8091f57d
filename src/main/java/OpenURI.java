/**
 * Opens the given URI string in the system's default browser through java.awt.Desktop when run,
 * and reports failures to the shared logger.
 */
public class OpenURI implements Runnable {
    private String URI;
    private QIK_Logger log;
    
    OpenURI(String URI, QIK_Logger log) {
        this.URI = URI;
        this.log = log;
    }

    public void run(){
        // Without Desktop support the whole process exits, whereas a missing browse action only
        // logs and returns.
        if (!java.awt.Desktop.isDesktopSupported()) {
            log.err("[error] (OpenURI) Desktop is not supported (fatal)");
            System.exit(1);
        }

        java.awt.Desktop desktop = java.awt.Desktop.getDesktop();

        if (!desktop.isSupported(java.awt.Desktop.Action.BROWSE)) {
            log.err("[error] (OpenURI) Desktop doesn't support the browse action (fatal)");
            return;
        }

        try	{
            java.net.URI uri = new java.net.URI(URI);
            desktop.browse(uri);
        } catch ( Exception e ) {
            log.err("[error] (OpenURI) Failed to open URL in browser.");
            e.printStackTrace();
        }
    }
}
