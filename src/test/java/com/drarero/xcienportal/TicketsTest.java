/*
 * Drives the ticket screens against cliente1's portal data. It covers the open-ticket list with
 * paging, search and refresh, the phone detail with previous, next and its description dialog, and
 * the large-screen pane. It also covers the ticket search by dates and status or by number,
 * reached from the chooser in drawer row 6. OPEN holds the expected open tickets in list order, so
 * page boundaries fall at known indexes. The helpers wait for the asynchronous answers: menu waits
 * for the options menu and awaitTicket for the number in the empresaNumber view. That view reads a
 * bare number on a phone and Ticket plus the number in a large-screen pane.
 */
package com.drarero.xcienportal;

import static android.os.Looper.getMainLooper;
import static com.drarero.xcienportal.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Open tickets, ticket detail and the ticket search, against stubs/portal-data.json (cliente1). */
@RunWith(RobolectricTestRunner.class)
public class TicketsTest {

	/** cliente1's open tickets (status 1), newest first: page 1 holds 20, page 2 the last two. */
	private static final int[] OPEN = { 30001, 30002, 30003, 30005, 30006, 30007, 30009, 30010, 30011, 30013,
			30014, 30015, 30017, 30018, 30019, 30020, 30021, 30023, 30024, 30025, 30027, 30028 };

	@BeforeClass
	public static void portal() {
		startPortal();
	}

	/**
	 * Each row's number view shows the ticket number after a #.
	 */
	private static String number(ListView lv, int pos) {
		return text(row(lv, pos), R.id.number);
	}

	/**
	 * The options menu exists only once the activity has built it, so this waits for it before
	 * returning.
	 */
	private static Menu menu(Activity activity) {
		await("the action bar menu", () -> shadowOf(activity).getOptionsMenu() != null);
		return shadowOf(activity).getOptionsMenu();
	}

	/**
	 * Waits until the view exists and holds the number, which covers both the first load and a
	 * step to another ticket.
	 */
	private static void awaitTicket(Activity activity, String number) {
		await("ticket " + number, () -> activity.findViewById(R.id.empresaNumber) != null
				&& text(activity, R.id.empresaNumber).equals(number));
	}

	private static TicketsAbiertosActivity openTickets() {
		return drawer(login(), 3, TicketsAbiertosActivity.class);
	}

	/** Drawer row 6, then the chooser's "Buscar Tickets". */
	private static BuscarTicketActivity ticketSearch() {
		BuscarActivity buscar = drawer(login(), 6, BuscarActivity.class);
		// button1 is the Buscar Tickets choice.
		awaitView(buscar, R.id.button1).performClick();
		BuscarTicketActivity form = follow(BuscarTicketActivity.class);
		awaitView(form, R.id.buscar);
		return form;
	}

	/**
	 * Picks both dates, which the fields must then show as two-digit month, day and year separated
	 * by slashes. It then chooses the status by its index in the list dialog and taps Buscar,
	 * which opens the results in a TicketsAbiertosActivity.
	 */
	private static TicketsAbiertosActivity searchBy(String from, String to, int estado, int[] fromYmd, int[] toYmd) {
		BuscarTicketActivity form = ticketSearch();
		pickDate(form, R.id.fecha_inicio, fromYmd[0], fromYmd[1], fromYmd[2]);
		pickDate(form, R.id.fecha_fin, toYmd[0], toYmd[1], toYmd[2]);
		assertEquals(from, text(form, R.id.fecha_inicio));
		assertEquals(to, text(form, R.id.fecha_fin));
		form.findViewById(R.id.estado).performClick();
		// estado is the item index in the status dialog: these tests pass 1 for open tickets and 3
		// for closed ones.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(estado);
		form.findViewById(R.id.buscar).performClick();
		return follow(TicketsAbiertosActivity.class);
	}

	private static void searchNumber(BuscarTicketActivity form, String number) {
		((EditText) form.findViewById(R.id.ticket_numero)).setText(number);
		form.findViewById(R.id.buscar).performClick();
	}

	@Test
	public void drawerRow6ChoosesBetweenTheTwoSearches() {
		BuscarActivity buscar = drawer(login(), 6, BuscarActivity.class);
		awaitView(buscar, R.id.Button01);
		// The chooser is titled Buscar and locked to portrait.
		assertEquals("Buscar", buscar.getActionBar().getTitle().toString());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, buscar.getRequestedOrientation());
		assertEquals("Buscar Facturas", text(buscar, R.id.Button01));
		assertEquals("Buscar Tickets", text(buscar, R.id.button1));
		buscar.findViewById(R.id.Button01).performClick();
		assertEquals(BuscarFacturaActivity.class.getName(), nextStarted("the invoice search").getComponent().getClassName());
		buscar.findViewById(R.id.button1).performClick();
		assertEquals(BuscarTicketActivity.class.getName(), nextStarted("the ticket search").getComponent().getClassName());
	}

	@Test
	public void openTicketsListPagesSearchesAndRefreshes() {
		TicketsAbiertosActivity list = openTickets();
		ListView lv = list(list, 21);
		assertEquals("Tickets Abiertos", list.getActionBar().getTitle().toString());
		// The first 20 entries of OPEN make up page one, in the same order.
		for (int i = 0; i < 20; i++) assertEquals("#" + OPEN[i], number(lv, i));
		View first = lv.getAdapter().getView(0, null, lv);
		assertEquals("Enlace Dedicado 2001", text(first, R.id.txtTitle));
		assertEquals("Sin servicio reportado en Enlace Dedicado 2001 (ticket 30001)", text(first, R.id.txtDate));
		assertEquals("2026-06-27 08:00:00", text(first, R.id.txtDescription));
		assertEquals("CARGAR MAS", text(lv.getAdapter().getView(20, null, lv), R.id.txtTitle));

		// Page two adds the last two open tickets: 22 rows and no load-more row, because that page
		// was not full.
		click(lv, 20);
		lv = list(list, 22);
		assertEquals("#30027", number(lv, 20));
		assertEquals("#30028", number(lv, 21));

		((SearchView) menu(list).findItem(R.id.action_websearch).getActionView()).setQuery("3002", false);
		list(list, 7);
		int[] found = { 30020, 30021, 30023, 30024, 30025, 30027, 30028 };
		for (int i = 0; i < found.length; i++) assertEquals("#" + found[i], number(lv, i));
		// A row found opens its own ticket, here the last of page 2.
		click(lv, 6);
		awaitTicket(follow(TicketDetailsActivity.class), "30028");

		// Refresh shows page one again, unfiltered and with its load-more row.
		menu(list).performIdentifierAction(R.id.action_refresh, 0);
		lv = list(list, 21);
		assertEquals("#30001", number(lv, 0));
		assertEquals("CARGAR MAS", text(lv.getAdapter().getView(20, null, lv), R.id.txtTitle));
	}

	@Test
	public void phoneDetailStepsAcrossThePageAndShowsTheFullDescription() {
		// Index 19 is 30025, the last ticket of page one.
		click(list(openTickets(), 21), 19);
		TicketDetailsActivity detail = follow(TicketDetailsActivity.class);
		awaitTicket(detail, "30025");
		assertEquals("Enlace Dedicado 2001", text(detail, R.id.servicename));

		// Next from the end of page one fetches page two and shows its first ticket, 30027.
		menu(detail).performIdentifierAction(R.id.action_next, 0);
		awaitTicket(detail, "30027");
		assertEquals("Red Privada 2011", text(detail, R.id.servicename));
		assertEquals("Red Privada 2011", text(detail, R.id.legalname));
		assertEquals("Abierto", text(detail, R.id.status));
		assertEquals("2026-01-22 14:46:00", text(detail, R.id.date));
		String full = "Lentitud reportado en Red Privada 2011 (ticket 30027)";
		// The description view shows the first 45 characters and an ellipsis; the dialog opened
		// below shows it whole.
		assertEquals(full.substring(0, 45) + "...", text(detail, R.id.descriptionTxt));

		detail.findViewById(R.id.description).performClick();
		Dialog dialog = awaitDialog(R.id.descripcion);
		assertEquals(full, text(dialog.getWindow().getDecorView(), R.id.descripcion));
		dialog.findViewById(R.id.button1).performClick();
		assertFalse(dialog.isShowing());

		menu(detail).performIdentifierAction(R.id.action_previous, 0);
		awaitTicket(detail, "30025");

		// Recreated from its saved state, the screen loads its ticket again.
		awaitTicket(recreate(detail), "30025");
	}

	@Test
	public void phoneDetailStopsAtTheFirstAndTheLastTicket() {
		TicketsAbiertosActivity list = openTickets();
		click(list(list, 21), 0);
		TicketDetailsActivity detail = follow(TicketDetailsActivity.class);
		awaitTicket(detail, "30001");
		// Previous from the first ticket leaves it in place: once the main looper is idle, the
		// same ticket is still shown.
		menu(detail).performIdentifierAction(R.id.action_previous, 0);
		shadowOf(getMainLooper()).idle();
		assertEquals("30001", text(detail, R.id.empresaNumber));

		// Loads page two, then opens its last row, index 21, which is 30028, the last open ticket.
		click(list(list, 21), 20);
		click(list(list, 22), 21);
		TicketDetailsActivity last = follow(TicketDetailsActivity.class);
		awaitTicket(last, "30028");
		// Next past the last ticket ends on the same ticket once the latest dialog has closed.
		menu(last).performIdentifierAction(R.id.action_next, 0);
		await("the reload", () -> !ShadowDialog.getLatestDialog().isShowing());
		awaitTicket(last, "30028");
		assertEquals("Telefonia IP 2016", text(last, R.id.servicename));
	}

	@Test
	@Config(qualifiers = "large-land")
	public void largeScreenRowFillsTheDetailPane() {
		TicketsAbiertosActivity list = openTickets();
		// On a large screen the row fills the pane inside the list activity, where the number
		// reads Ticket 30028.
		click(list(list, 21), 20);
		click(list(list, 22), 21);
		awaitTicket(list, "Ticket 30028");
		View pane = list.findViewById(R.id.content);
		assertEquals("Telefonia IP 2016", text(pane, R.id.servicename));
		assertEquals("Perdida de paquetes reportado en Telefonia IP 2016 (ticket 30028)", text(pane, R.id.descriptionTxt));
		assertEquals("Abierto", text(pane, R.id.status));
		assertEquals("2026-01-16 15:57:00", text(pane, R.id.date));
		// The list keeps all 22 rows while the pane shows the ticket.
		assertEquals(22, ((ListView) list.findViewById(R.id.lv)).getAdapter().getCount());
	}

	@Test
	public void searchByDatesAndStatusListsOnlyMatchingTickets() {
		TicketsAbiertosActivity results = searchBy("05/01/26", "06/10/26", 1, new int[] { 2026, 5, 1 },
				new int[] { 2026, 6, 10 });
		// In those days also 30004 (monitored) and 30008 (closed); open ones just outside: 30003, 30011.
		ListView lv = list(results, 5);
		// Five open tickets fall inside the range, in list order.
		int[] expected = { 30005, 30006, 30007, 30009, 30010 };
		for (int i = 0; i < expected.length; i++) assertEquals("#" + expected[i], number(lv, i));
		assertEquals("Resultados", results.getActionBar().getTitle().toString());
	}

	@Test
	public void aSearchThatFindsNothingSaysSo() {
		// cliente1's closed tickets are 30008 (2026-05-16) and 30022 (2026-02-21).
		TicketsAbiertosActivity results = searchBy("05/17/26", "06/30/26", 3, new int[] { 2026, 5, 17 },
				new int[] { 2026, 6, 30 });
		// An empty result leaves zero rows and a toast, and the screen keeps the Resultados title.
		list(results, 0);
		assertEquals("No existen tickets con esos parametros.", ShadowToast.getTextOfLatestToast());
		assertEquals("Resultados", results.getActionBar().getTitle().toString());
	}

	@Test
	public void searchByNumberOpensThatTicketOnAPhone() {
		BuscarTicketActivity form = ticketSearch();
		// On a phone, a number search opens TicketDetailsSingleActivity for that ticket whatever
		// its status; 30016 is Monitoreado.
		searchNumber(form, "30016");
		TicketDetailsSingleActivity detail = follow(TicketDetailsSingleActivity.class);
		awaitTicket(detail, "30016");
		assertEquals("Telefonia IP 2004", text(detail, R.id.servicename));
		assertEquals("Redes del Norte SA de CV", text(detail, R.id.legalname));
		assertEquals("Monitoreado", text(detail, R.id.status));
		assertEquals("2026-03-29 13:45:00", text(detail, R.id.date));
		detail.findViewById(R.id.description).performClick();
		Dialog dialog = awaitDialog(R.id.descripcion);
		assertEquals("Solicitud de reporte reportado en Telefonia IP 2004 (ticket 30016)",
				text(dialog.getWindow().getDecorView(), R.id.descripcion));

		// Recreated from its saved state, the screen loads its ticket again.
		awaitTicket(recreate(detail), "30016");
	}

	@Test
	@Config(qualifiers = "large-land")
	public void searchByNumberFillsThePaneOnALargeScreen() {
		BuscarTicketActivity form = ticketSearch();
		// On a large screen the answer fills a pane in the form itself, and the list holds the one
		// ticket found.
		searchNumber(form, "30022");
		awaitTicket(form, "Ticket 30022");
		View pane = form.findViewById(R.id.content);
		assertEquals("Internet Empresarial 2010", text(pane, R.id.servicename));
		assertEquals("Cerrado", text(pane, R.id.status));
		assertEquals("2026-02-21 09:51:00", text(pane, R.id.date));
		assertEquals("#30022", number(list(form, 1), 0));
	}

	@Test
	public void anUnknownNumberShowsNoTicket() {
		BuscarTicketActivity form = ticketSearch();
		searchNumber(form, "31001"); // cliente2's ticket
		TicketDetailsSingleActivity detail = follow(TicketDetailsSingleActivity.class);
		// Waits until no shown dialog is still showing, then checks that the detail frame stayed
		// empty, since another client's number finds nothing for this user.
		await("the answer", () -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		assertEquals(0, ((ViewGroup) detail.findViewById(R.id.content_frame)).getChildCount());
		assertNull(detail.findViewById(R.id.servicename));
	}
}
