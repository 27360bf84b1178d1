/*
 * Sends an upgrade request by mail on a background worker thread, then shows a dialog telling the
 * user whether sendMail succeeded, with a direct-contact message on failure.
 */
package acme;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

class UpgradeRequestWorker extends SwingWorker {

    final WELpKpd request;

    UpgradeRequestWorker(WELpKpd request) { this.request = request; }

    @Override
    public Object doInBackground() {
        // The subject is a fixed bracketed prefix plus request.d in brackets, and request.i is
        // passed as text through toString.
        boolean sent = rDqTJJw.ei.sendMail( request.b, "[XStudio Sales Upgrade Request] [" + request.d + "] " ,request.i.toString());
        if ( sent ) {
            System.out.println("upgrade me email sent");   


            JOptionPane.showMessageDialog( rDqTJJw.eQ,

 		"Thanks for your interest! You'll receive within a day your trial license key!",
	 "Email sent successfully", JOptionPane.INFORMATION_MESSAGE
			);                    

        }
        else {
            System.out.println("upgrade me email not sent");

            JOptionPane.showMessageDialog( rDqTJJw.eQ, "<html>Please, contact directly <b>upgrade@vendor.example</b> to ask your free license key!</html>"
			 , "Free Trial Request", JOptionPane.INFORMATION_MESSAGE
			);
        }
        // No result is produced, and done adds nothing.
        return null;
    }

    @Override
    public void done() {}                 
}
