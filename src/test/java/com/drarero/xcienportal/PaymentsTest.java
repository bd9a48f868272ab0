/*
 * Drives the payments screens through the AppDriver helpers, against the portal started once for
 * the class. It covers the paged list with its CARGAR MAS row, search, refresh, the phone detail
 * stepping previous and next across a page boundary, its comment and reference dialogs, and the
 * large-screen pane. Every test logs in afresh and opens the payments from profile drawer row 5.
 * bothPages is the shared setup that leaves 41 rows loaded: 40 payments and the trailing load-more
 * row.
 */
package com.drarero.xcienportal;

import static com.drarero.xcienportal.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Payments: the list with its pages, search and refresh; the detail on a phone and on a large screen. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {

	/**
	 * Title of the payment rows and the company shown in the large-screen pane.
	 */
	private static final String COMPANY = "Redes del Norte SA de CV";

	/**
	 * Runs once before the first test, so all tests of the class share what startPortal sets up.
	 */
	@BeforeClass
	public static void portal() {
		startPortal();
	}

	/**
	 * Opens the payments from the profile and loads the second page with the "CARGAR MAS" row;
	 * that page is full, so the row stays.
	 */
	private static PagosActivity bothPages() {
		PagosActivity payments = drawer(login(), 5, PagosActivity.class);
		// Page one holds 20 payments, so the load-more row sits right after them at index 20.
		ListView lv = list(payments, 21);
		assertEquals("CARGAR MAS", text(row(lv, 20), R.id.txtTitle));
		// Tapping the load-more row appends page two: 20 more payments plus the kept row give 41.
		click(lv, 20);
		list(payments, 41);
		return payments;
	}

	@Test
	public void theListShowsPageOneThenCargarMasAppendsPageTwo() {
		PagosActivity payments = bothPages();
		// Indexes 0 to 39 are payments, the latest date first and the oldest last; index 40 is the
		// load-more row, still present because page two came back full.
		ListView lv = list(payments, 41);
		View first = row(lv, 0);
		assertEquals(COMPANY, text(first, R.id.txtTitle));
		assertEquals("2026-06-26 12:00:00", text(first, R.id.txtDate));
		assertEquals("Total: $1000.00 MXN (Peso mexicano)", text(first, R.id.number));
		View last = row(lv, 39);
		assertEquals("2025-10-22 20:58:00", text(last, R.id.txtDate));
		assertEquals("Total: $4871.50 MXN (Peso mexicano)", text(last, R.id.number));
		assertEquals("CARGAR MAS", text(row(lv, 40), R.id.txtTitle));
	}

	@Test
	public void theSearchBoxFiltersTheRows() {
		PagosActivity payments = drawer(login(), 5, PagosActivity.class);
		list(payments, 21);
		// The SearchView is the action view of a menu item, reached through the Robolectric shadow
		// of the activity's options menu.
		SearchView search = (SearchView) shadowOf(payments).getOptionsMenu().findItem(R.id.action_websearch).getActionView();
		// NORTE in upper case matches the mixed-case company title, so matching ignores case; all
		// 20 payments of page one match and the load-more row drops out.
		search.setQuery("NORTE", false);
		assertEquals(COMPANY, text(row(list(payments, 20), 19), R.id.txtTitle));
		// An empty query restores all 21 rows, the load-more row included.
		search.setQuery("", false);
		list(payments, 21);
		// Lower-case cargar matches only the load-more row's title.
		search.setQuery("cargar", false);
		ListView found = list(payments, 1);
		assertEquals("CARGAR MAS", text(row(found, 0), R.id.txtTitle));
		// The one row found is the load-more row: a tap loads page 2 rather than opening a payment.
		click(found, 0);
		list(payments, 41);
	}

	@Test
	public void refreshReloadsPageOne() {
		PagosActivity payments = bothPages();
		// Refresh drops page two and fetches page one again, so the list is back to 21 rows with
		// the latest payment first.
		shadowOf(payments).getOptionsMenu().performIdentifierAction(R.id.action_refresh, 0);
		ListView lv = list(payments, 21);
		assertEquals("2026-06-26 12:00:00", text(row(lv, 0), R.id.txtDate));
		assertEquals("CARGAR MAS", text(row(lv, 20), R.id.txtTitle));
	}

	/** The phone detail shown once its date is that one. */
	private static void awaitPayment(Activity detail, String date) {
		// The detail loads asynchronously; the date in the fecha view is what tells one payment
		// from another after a step.
		await("the payment of " + date, () -> text(detail, R.id.fecha).equals(date));
	}

	/**
	 * Each child of the root LinearLayout is one transaction row; this reads view id of row j.
	 */
	private static String transaction(Activity detail, int j, int id) {
		return text(((LinearLayout) detail.findViewById(R.id.root)).getChildAt(j), id);
	}

	@Test
	public void aSecondPagePaymentOpensWithItsTransactionsAndPagesAcrossTheBoundary() {
		ListView lv = list(bothPages(), 41);
		// Row 20 is the first payment of page two, so the intent carries position 0 and page 2
		// rather than the list index 20.
		click(lv, 20);
		Intent intent = nextStarted("the payment detail");
		assertEquals(PagoDetailsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(0, intent.getIntExtra("position", -1));
		assertEquals(2, intent.getIntExtra("page", -1));
		// The recorded intent is passed to a new activity by hand, because under Robolectric
		// startActivity only records the intent and does not launch anything.
		PagoDetailsActivity detail = Robolectric.buildActivity(PagoDetailsActivity.class, intent).setup().get();

		awaitPayment(detail, "2026-02-06 12:40:00");
		assertEquals("Transferencia", text(detail, R.id.tipo_de_pago));
		assertEquals("Creada", text(detail, R.id.estado));
		assertEquals("Pago 7021 aplicado por transferencia", text(detail, R.id.comentarios));
		assertEquals("SPEI-267021", text(detail, R.id.referencia));
		assertEquals("$12094.50 MXN (Peso mexicano)", text(detail, R.id.monto_total));
		// This payment has three transactions, one child of root each.
		assertEquals(3, ((LinearLayout) detail.findViewById(R.id.root)).getChildCount());
		assertEquals("---1016", transaction(detail, 0, R.id.txtTitle));
		assertEquals("grupo: 3 Total: $3740.00 MXN (Peso mexicano)", transaction(detail, 0, R.id.txtDate));
		assertEquals("grupo: 2 Total: $4323.00 MXN (Peso mexicano)", transaction(detail, 2, R.id.txtDate));

		Menu menu = shadowOf(detail).getOptionsMenu();
		// Previous from position 0 of page 2 crosses back to the last payment of page 1, which
		// carries a later date.
		menu.performIdentifierAction(R.id.action_previous, 0);
		awaitPayment(detail, "2026-02-13 12:23:00");
		assertEquals("Tarjeta", text(detail, R.id.tipo_de_pago));
		assertEquals("---1012", transaction(detail, 0, R.id.txtTitle));
		assertEquals("grupo: 3 Total: $3894.50 MXN (Peso mexicano)", transaction(detail, 1, R.id.txtDate));

		// Next crosses the same boundary forward again, to position 0 of page 2.
		menu.performIdentifierAction(R.id.action_next, 0);
		awaitPayment(detail, "2026-02-06 12:40:00");
		assertEquals("SPEI-267021", text(detail, R.id.referencia));

		// Recreated from its saved state, the screen loads its payment again.
		awaitPayment(recreate(detail), "2026-02-06 12:40:00");
	}

	@Test
	public void nextFromTheLastPaymentOfAFullLastPageStepsBack() {
		// Index 39 is the last payment of page 2; page 2 was full, so next asks for page 3.
		click(list(bothPages(), 41), 39);
		PagoDetailsActivity detail = follow(PagoDetailsActivity.class);
		awaitPayment(detail, "2025-10-22 20:58:00");
		// Keeps the current fecha view so the wait below can tell when the detail has been built
		// anew.
		View shown = detail.findViewById(R.id.fecha);

		// Page 3 is empty: the app steps back to the last payment and shows it again.
		shadowOf(detail).getOptionsMenu().performIdentifierAction(R.id.action_next, 0);
		// The date is the same before and after, so the wait looks for a new view object rather
		// than new text.
		await("the detail shown again", () -> detail.findViewById(R.id.fecha) != shown && detail.findViewById(R.id.fecha) != null);
		assertEquals("2025-10-22 20:58:00", text(detail, R.id.fecha));
		assertEquals("Pago 7040 aplicado por transferencia", text(detail, R.id.comentarios));
	}

	@Test
	public void theCommentsAndReferenceOpenTheirDialogs() {
		PagosActivity payments = drawer(login(), 5, PagosActivity.class);
		// Row 4 is payment 7005, a cancelled one with both a comment and a reference.
		click(list(payments, 21), 4);
		PagoDetailsActivity detail = follow(PagoDetailsActivity.class);
		awaitPayment(detail, "2026-05-29 12:08:00");
		assertEquals("Cancelada", text(detail, R.id.estado));

		// cClick opens a dialog titled Comentarios that holds the payment's comments; its button1
		// closes it.
		detail.findViewById(R.id.cClick).performClick();
		Dialog comments = awaitDialog(R.id.descripcion);
		assertEquals("Comentarios", text(comments.getWindow().getDecorView(), R.id.textView1));
		assertEquals("Pago 7005 aplicado por transferencia", text(comments.getWindow().getDecorView(), R.id.descripcion));
		comments.findViewById(R.id.button1).performClick();
		assertFalse(comments.isShowing());

		// rClick uses the same dialog layout, titled Referencia and holding the reference.
		detail.findViewById(R.id.rClick).performClick();
		Dialog reference = awaitDialog(R.id.descripcion);
		assertEquals("Referencia", text(reference.getWindow().getDecorView(), R.id.textView1));
		assertEquals("SPEI-267005", text(reference.getWindow().getDecorView(), R.id.descripcion));
	}

	@Test
	@Config(qualifiers = "large-land")
	public void theLargeScreenPaneShowsTheClickedPaymentsOwnStatus() {
		PagosActivity payments = bothPages();
		// On a large screen the list activity holds a content pane that rows fill, rather than
		// starting a detail activity.
		View pane = payments.findViewById(R.id.content);
		// Row 1 is 7002 (status 1); index 1 of the last fetched page is 7022 (status 0).
		click(list(payments, 41), 1);
		await("the pane of 7002", () -> text(pane, R.id.fecha).equals("2026-06-19 12:17:00"));
		assertEquals("Creada", text(pane, R.id.status));
		assertEquals("Deposito", text(pane, R.id.tipo_de_pago));
		assertEquals(COMPANY, text(pane, R.id.empresaName));
		assertEquals("Pago 7002 aplicado por deposito", text(pane, R.id.comments));
		assertEquals("SPEI-267002", text(pane, R.id.reference));
		assertEquals("$2565.50 MXN (Peso mexicano)", text(pane, R.id.monto_total));
		// One line per transaction, each number and total followed by two line breaks; 1137.00 +
		// 1428.50 = 2565.50, the total above.
		assertEquals("---1003 Total: $1137.00 MXN (Peso mexicano)\n\n---1005 Total: $1428.50 MXN (Peso mexicano)\n\n",
				text(pane, R.id.txtTitle));

		// Row 21 is 7022 itself, so the pane now shows that payment's own status, Cancelada.
		click(list(payments, 41), 21);
		await("the pane of 7022", () -> text(pane, R.id.fecha).equals("2026-01-30 12:57:00"));
		assertEquals("Cancelada", text(pane, R.id.status));
	}
}
