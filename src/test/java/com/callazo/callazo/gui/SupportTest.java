package com.callazo.callazo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

import com.callazo.callazo.AppDriver;
import com.callazo.callazo.R;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The support form in the drawer sends its mail by SMTP to the support address. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    private final AppDriver app = new AppDriver();
    /**
     * The app's mail sender must reach this host and port for messages to land here; JUnit builds
     * a new instance, so a new server, for each test.
     */
    private final GreenMail smtp = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

    @Before
    public void openTheSupportForm() {
        // The server is started before the app so no send can happen while it is down.
        smtp.start();
        app.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(app.until(() -> app.current() instanceof TabsActivity && app.find("Inicio") != null, 15000));
        app.openDrawer();
        app.tap("Soporte técnico");
        assertTrue(app.texts().toString(), app.until(() -> app.find("Enviar") != null, 5000));
    }

    @After
    public void stopTheServer() {
        smtp.stop();
    }

    /**
     * Sets the three fields, then presses Enviar; the caller decides what to wait for.
     */
    private void fill(String mail, String subject, String text) {
        ((EditText) app.current().findViewById(R.id.support_mail_et)).setText(mail);
        ((EditText) app.current().findViewById(R.id.support_subject_et)).setText(subject);
        ((EditText) app.current().findViewById(R.id.support_txt_et)).setText(text);
        app.tap("Enviar");
    }

    @Test
    public void aValidFormArrivesAsOneMailAndTheSuccessShows() throws Exception {
        fill("ana@example.org", "No carga el podcast", "Se queda cargando.");
        String success = app.current().getString(R.string.success_email);
        assertTrue(app.until(() -> app.texts().contains(success), 15000));

        MimeMessage[] received = smtp.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("app@support.example", received[0].getAllRecipients()[0].toString());
        assertEquals("ana@example.org", received[0].getFrom()[0].toString());
        assertEquals("No carga el podcast", received[0].getSubject());
        // Line ends in the mail are CRLF and are folded to \n so the text checks below don't
        // depend on them.
        String body = ((String) received[0].getContent()).replace("\r\n", "\n");
        assertTrue(body, body.startsWith("Se queda cargando.\n"));
        // The app adds its version and the Android version after the user's text.
        assertTrue(body, body.contains("Versión de la app: 1.0\nVersión de Android: 35"));
    }

    @Test
    public void aWrongAddressOrAnEmptySubjectOrTextSendsNothing() {
        // Each call breaks one field, namely an address with no @, an empty subject or an empty
        // text; one zero count then covers all three.
        fill("ana.example.org", "Asunto", "Texto");
        fill("ana@example.org", "", "Texto");
        fill("ana@example.org", "Asunto", "");
        // Gives any send time to happen before the server's count is read.
        app.settle(1500);
        assertNull(app.dialog());
        assertEquals(0, smtp.getReceivedMessages().length);
    }

    @Test
    public void theSendingErrorShowsWhenTheServerIsDown() {
        // With the server stopped before the send, the connection fails and the error string must
        // appear.
        smtp.stop();
        fill("ana@example.org", "Asunto", "Texto");
        String error = app.current().getString(R.string.error_sending_email);
        assertTrue(app.until(() -> app.texts().contains(error), 15000));
    }

    @Test
    public void theSendButtonHasTheThemesButtonLook() {
        assertEquals(Gravity.CENTER, ((TextView) app.find("Enviar")).getGravity());
    }
}
