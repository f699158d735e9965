/*
 * Logs in, then drives TicketsActivity and MessagesActivity the way a user would. List sizes are
 * polled through rows until the asynchronous answers land. Server state is checked through
 * openTickets and the API client rather than only on screen. The three tests cover sending a
 * ticket, refusing an incomplete form, and replying to and closing a ticket. Closing comes back to
 * the list through a result that the test feeds in by hand.
 */
package com.brimetra.taxible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.concurrent.Callable;

import com.brimetra.taxible.api.TaxibleAPIClient;

public class TicketsTest extends TaxibleTestCase {

    /**
     * False while the adapter is still null, which is the state before the first answer fills the
     * list. The count must then match exactly.
     */
    private static Callable<Boolean> rows(final ListView list, final int count) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        };
    }

    /**
     * Lists the open tickets the server holds, reading them through the client instead of from the
     * screen.
     */
    private static JSONArray openTickets() throws Exception {
        Answer answer = new Answer();
        TaxibleAPIClient.getTickets(answer);
        return answer.data().getJSONArray("tickets");
    }

    /** Job 21: a new ticket is sent, the form is cleared and the refreshed list shows it. */
    @Test
    public void createsATicketAndListsIt() throws Exception {
        // Logs in before the activity is set up, so the screen starts with a session already held.
        MenuTest.login("pablo@example.com", "taxible2");
        TicketsActivity tickets = Robolectric.setupActivity(TicketsActivity.class);
        View root = tickets.getWindow().getDecorView();
        ListView list = (ListView) tickets.findViewById(R.id.listView);
        // Waits until the first load has finished with zero rows, since the server starts each
        // test empty.
        waitFor(rows(list, 0));

        type(root, R.id.EditTextAsunto, "Cobro duplicado");
        type(root, R.id.EditTextDescripcion, "Me cobraron dos veces la carrera del martes.");
        tickets.findViewById(R.id.botonEnviarIncidencia).performClick();
        // One row means the ticket was sent and the list was loaded again.
        waitFor(rows(list, 1));
        assertEquals("Cobro duplicado", text(list.getAdapter().getView(0, null, list), R.id.tituloTicket));
        assertEquals(tickets.getString(R.string.ticked_sended), text(root.findViewById(R.id.include_alerta), R.id.textoAlerta));
        assertEquals("", text(root, R.id.EditTextAsunto));
        assertEquals("", text(root, R.id.EditTextDescripcion));

        Answer messages = new Answer();
        // The description sent with the form becomes the first message of the ticket's
        // conversation.
        TaxibleAPIClient.getMessages(openTickets().getJSONObject(0).getString("id"), messages);
        assertEquals("Me cobraron dos veces la carrera del martes.",
                messages.data().getJSONArray("messages").getJSONObject(0).getString("text"));
    }

    /** Job 21's form checks: an empty subject or description alerts, marks the field and sends nothing. */
    @Test
    public void ticketFormRefusesEmptyFields() throws Exception {
        MenuTest.login("pablo@example.com", "taxible2");
        TicketsActivity tickets = Robolectric.setupActivity(TicketsActivity.class);
        View root = tickets.getWindow().getDecorView();
        View alerta = root.findViewById(R.id.include_alerta);

        // Both fields are empty. The assertions follow with no waitFor, so the check and the alert
        // happen before any request could be sent.
        tickets.findViewById(R.id.botonEnviarIncidencia).performClick();
        assertEquals(View.VISIBLE, alerta.getVisibility());
        assertEquals(tickets.getString(R.string.fields_missing), text(alerta, R.id.textoAlerta));
        assertEquals(View.VISIBLE, root.findViewById(R.id.imageAsuntoError).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.imageDescripcionError).getVisibility());
        // Dismisses the alert before the second attempt.
        alerta.findViewById(R.id.botonAceptarAlerta).performClick();

        // With only the subject filled, the subject is marked ok while the description keeps its
        // error mark.
        type(root, R.id.EditTextAsunto, "Cobro duplicado");
        tickets.findViewById(R.id.botonEnviarIncidencia).performClick();
        assertEquals(View.VISIBLE, alerta.getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.imageAsuntoOk).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.imageAsuntoError).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.imageDescripcionError).getVisibility());
        // The server holds no tickets, so neither refused attempt sent anything.
        assertEquals(0, openTickets().length());
    }

    /** Job 22: a ticket's conversation shows support's reply on the other side; reply; close the ticket. */
    @Test
    public void showsTheConversationRepliesAndCloses() throws Exception {
        MenuTest.login("pablo@example.com", "taxible2");
        Answer added = new Answer();
        // The ticket is created through the client before the screen opens, so the first load
        // shows it.
        TaxibleAPIClient.addTicket("", "Objeto olvidado", "Me dejé un paraguas en el taxi.", added);
        assertNull(added.await().error);
        TicketsActivity tickets = Robolectric.setupActivity(TicketsActivity.class);
        ListView list = (ListView) tickets.findViewById(R.id.listView);
        waitFor(rows(list, 1));
        // Clicks row 0 with no view and id 0, which runs the list's item click listener.
        list.performItemClick(null, 0, 0);
        // Robolectric records the activity started for a result instead of launching it, and the
        // test takes its intent from there.
        IntentForResult open = shadowOf(tickets).getNextStartedActivityForResult();
        assertEquals(MessagesActivity.class.getName(), open.intent.getComponent().getClassName());
        String id = open.intent.getStringExtra("id");
        // The reply is added before MessagesActivity loads, so its first load has two messages.
        server.supportReply(id, "¿En qué carrera lo dejó?");

        final MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class, open.intent).setup().get();
        View root = messages.getWindow().getDecorView();
        ListView conversation = (ListView) messages.findViewById(R.id.listView);
        waitFor(rows(conversation, 2));
        LinearLayout mine = (LinearLayout) conversation.getAdapter().getView(0, null, conversation);
        LinearLayout theirs = (LinearLayout) conversation.getAdapter().getView(1, null, conversation);
        assertEquals("Me dejé un paraguas en el taxi.", text(mine, R.id.mensaje));
        assertEquals("¿En qué carrera lo dejó?", text(theirs, R.id.mensaje));
        // Masking keeps only the horizontal gravity bits: the passenger's own messages sit on the
        // right and support's sit on the left.
        assertEquals(Gravity.RIGHT, mine.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(Gravity.LEFT, theirs.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

        type(root, R.id.editTextMensaje, "En la del martes a las 10.");
        messages.findViewById(R.id.botonEnviarMensaje).performClick();
        // A third row appears after the message is sent and the conversation reloads.
        waitFor(rows(conversation, 3));
        assertEquals("En la del martes a las 10.", text(conversation.getAdapter().getView(2, null, conversation), R.id.mensaje));
        assertEquals("", text(root, R.id.editTextMensaje));

        messages.findViewById(R.id.botonResuelta).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return messages.isFinishing();
            }
        });
        // Robolectric does not return the result by itself. Feeding a RESULT_CANCELED back to
        // TicketsActivity runs its result handling, and the list is then expected to reload.
        shadowOf(tickets).receiveResult(open.intent, Activity.RESULT_CANCELED, null);
        // The list reaching zero rows shows that the closed ticket is no longer listed.
        waitFor(rows(list, 0));
    }
}
