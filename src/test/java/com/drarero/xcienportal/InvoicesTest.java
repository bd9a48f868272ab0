/*
 * Exercises the invoice screens end to end against the portal that PortalStub starts once for the
 * class. Each test logs in through AppDriver, opens drawer row 4 or the search chooser of row 6,
 * and reads the screens back as a user would: pending() gives the first page, detail() opens a row
 * and step() moves between invoices from its menu, while searchForm() fills the form that search()
 * submits. assertMailed checks the mail chooser's two attachments by reading them back through the
 * app's content provider.
 */
package com.drarero.xcienportal;

import static com.drarero.xcienportal.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Pending invoices, their detail on a phone and a large screen, PDF and XML by mail, invoice search. */
@RunWith(RobolectricTestRunner.class)
public class InvoicesTest {

	/** invoicenumber of the pending invoices (status 2, 3) in stubs/portal-data.json, page 1 then page 2. */
	private static final List<String> PAGE1 = folios(1001, 1002, 1004, 1005, 1006, 1007, 1008, 1009, 1011, 1012,
			1013, 1015, 1016, 1017, 1018, 1019, 1021, 1022, 1023, 1024);

	@BeforeClass
	public static void portal() {
		startPortal();
	}

	private static List<String> folios(int... numbers) {
		List<String> out = new ArrayList<>();
		for (int n : numbers) out.add("Folio: " + n);
		return out;
	}

	private static List<String> plus(List<String> a, String... more) {
		List<String> out = new ArrayList<>(a);
		out.addAll(Arrays.asList(more));
		return out;
	}

	/** Waits for the list to hold n rows and gives each row's folio ("CARGAR MAS" for the last row). */
	private static List<String> rows(Activity a, int n) {
		ListView lv = list(a, n);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			View row = row(lv, i);
			// Invoice rows carry R.id.number while the load-more row has only txtTitle, which is
			// how "CARGAR MAS" is read.
			out.add(text(row, row.findViewById(R.id.number) != null ? R.id.number : R.id.txtTitle));
		}
		return out;
	}

	private static void clickRow(Activity a, int pos) {
		click((ListView) a.findViewById(R.id.lv), pos);
	}

	private static FacturasPendientesActivity pending() {
		// Drawer row 4 opens the pending list; twenty invoices plus the load-more row make 21
		// rows.
		FacturasPendientesActivity list = drawer(login(), 4, FacturasPendientesActivity.class);
		assertEquals(plus(PAGE1, "CARGAR MAS"), rows(list, 21));
		return list;
	}

	/** Clicks next (1) or previous (-1) and waits for the detail that follows. */
	private static void step(FacturaDetailsActivity d, int by, String number) {
		// The old number view is kept to compare by identity: when next lands on the same invoice,
		// as in the last test where 1020 follows 1020, the text alone would match before the
		// reload finished.
		View before = d.findViewById(R.id.number);
		Menu menu = shadowOf(d).getOptionsMenu();
		menu.performIdentifierAction(by > 0 ? R.id.action_next : R.id.action_previous, 0);
		await(number, () -> d.findViewById(R.id.number) != before && d.findViewById(R.id.number) != null);
		assertEquals(number, text(d, R.id.number));
	}

	private static FacturaDetailsActivity detail(Activity list, int pos, String number) {
		clickRow(list, pos);
		FacturaDetailsActivity d = follow(FacturaDetailsActivity.class);
		// The detail loads in the background, so its number view appears only after the fetch.
		await(number, () -> d.findViewById(R.id.number) != null);
		assertEquals(number, text(d, R.id.number));
		return d;
	}

	/** Drawer row 6, "Buscar Facturas", the form filled as a user does; status is the estado item. */
	private static BuscarFacturaActivity searchForm(int[] from, int[] to, int status) {
		BuscarActivity buscar = drawer(login(), 6, BuscarActivity.class);
		// Button01 of the chooser opens BuscarFacturaActivity.
		awaitView(buscar, R.id.Button01).performClick();
		BuscarFacturaActivity form = follow(BuscarFacturaActivity.class);
		awaitView(form, R.id.fecha_inicio);
		// from and to are {year, month 1-12, day}, as pickDate expects.
		pickDate(form, R.id.fecha_inicio, from[0], from[1], from[2]);
		pickDate(form, R.id.fecha_fin, to[0], to[1], to[2]);
		form.findViewById(R.id.estado).performClick();
		// status is the item index in the estado dialog; 1 shows "Impresas" in
		// searchByDatesStatusAndNumber.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(status);
		return form;
	}

	private static FacturasPendientesActivity search(BuscarFacturaActivity form, String folio) {
		((EditText) form.findViewById(R.id.folio)).setText(folio);
		// An empty folio leaves the number open, so only the dates and status filter, as the five
		// results of searchByDatesStatusAndNumber show.
		form.findViewById(R.id.buscar).performClick();
		return follow(FacturasPendientesActivity.class);
	}

	/** The chooser's ACTION_SEND_MULTIPLE holds the two attachments, read through the provider. */
	private static void assertMailed(String serie, int folio, String date, String... lines) throws Exception {
		Intent chooser = nextStarted("the mail chooser");
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, uris.size());
		byte[] pdf = null, xml = null;
		for (Uri uri : uris) {
			assertEquals("content", uri.getScheme());
			// The authority must be com.drarero.xcien, the one AttachmentProvider serves, so each
			// read goes through its openFile.
			assertEquals("com.drarero.xcien", uri.getAuthority());
			if (uri.getPath().endsWith(".pdf")) pdf = attachment(uri);
			else if (uri.getPath().endsWith(".xml")) xml = attachment(uri);
		}
		String text;
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			text = new PDFTextStripper().getText(doc);
		}
		// Besides the given lines the PDF text must hold the serie, folio and date and the client
		// name and RFC from the portal data.
		for (String s : plus(Arrays.asList(lines), "Serie: " + serie, "Folio: " + folio, "Fecha: " + date,
				"Cliente: Redes del Norte SA de CV", "RFC: RNO100215AB3"))
			assertTrue(s + " in the PDF", text.contains(s));

		Element factura = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml)).getDocumentElement();
		assertEquals(serie, factura.getAttribute("serie"));
		assertEquals(Integer.toString(folio), factura.getAttribute("folio"));
		assertEquals(date, factura.getAttribute("fecha"));
		NodeList conceptos = factura.getElementsByTagName("concepto");
		// The XML must list exactly the given lines as concepto elements, in the same order.
		assertEquals(lines.length, conceptos.getLength());
		for (int i = 0; i < lines.length; i++)
			assertEquals(lines[i], ((Element) conceptos.item(i)).getAttribute("descripcion"));
	}

	@Test
	public void pendingListPagesSearchesAndRefreshes() {
		FacturasPendientesActivity list = pending();
		assertEquals("Facturas Pendientes", list.getTitle().toString());
		// Row 20 is "CARGAR MAS"; page 2 adds 1026 and 1027 and no load-more row follows them, so
		// the list holds 22.
		clickRow(list, 20);
		assertEquals(plus(PAGE1, "Folio: 1026", "Folio: 1027"), rows(list, 22));

		Menu menu = shadowOf(list).getOptionsMenu();
		((SearchView) menu.findItem(R.id.action_websearch).getActionView()).setQuery("1026", false);
		assertEquals(folios(1026), rows(list, 1));
		// The one row found opens its own invoice, the first of page 2.
		detail(list, 0, "Serie: A Folio:1026");

		// Refresh goes back to page 1 with its load-more row.
		menu.performIdentifierAction(R.id.action_refresh, 0);
		assertEquals(plus(PAGE1, "CARGAR MAS"), rows(list, 21));
	}

	@Test
	public void phoneDetailShowsItsLinesAndStepsAcrossThePage() {
		// Row 19 is 1024, the last of page 1, so the steps below cross to 1026 on page 2 and back.
		FacturaDetailsActivity d = detail(pending(), 19, "Serie: B Folio:1024");
		assertEquals("Impresa", text(d, R.id.typeTxt));
		assertEquals("2026-02-07 10:59:00", text(d, R.id.date));
		assertEquals("RNO100215AB3", text(d, R.id.rfc));

		String[][] lines = { { "IP publica adicional (periodo 24)", "1", "13.89", "13.89" },
				{ "Renta mensual Enlace Dedicado 100 Mbps (periodo 24)", "1", "472.22", "472.22" },
				{ "Renta mensual Internet Empresarial 50 Mbps (periodo 24)", "2", "177.78", "355.56" },
				{ "Renta mensual Red Privada 20 Mbps (periodo 24)", "3", "116.67", "350.01" } };
		LinearLayout root = (LinearLayout) d.findViewById(R.id.root);
		// One child per line plus one more after them; in the mail test that extra child holds the
		// mail button.
		assertEquals(lines.length + 1, root.getChildCount());
		String cur = " USD (Dolar estadounidense)";
		for (int i = 0; i < lines.length; i++) {
			View line = root.getChildAt(i);
			String[] l = lines[i];
			assertEquals(l[0], text(line, R.id.txtTitle));
			// Totals are count times unit price: 2 × 177.78 = 355.56 and 3 × 116.67 = 350.01.
			assertEquals("Cont: " + l[1] + "  Valor Unitario: $" + l[2] + cur, text(line, R.id.txtDate));
			assertEquals("Total: $" + l[3] + cur, text(line, R.id.number));

			// Tapping a line opens a dialog with the whole description, where the same text breaks
			// over lines; its button1 closes it.
			line.performClick();
			Dialog full = awaitDialog(R.id.descripcion);
			assertEquals(l[0], text(full.getWindow().getDecorView(), R.id.textView1));
			assertEquals("Cont: " + l[1] + " Valor \nUnitario: $" + l[2] + cur + "\nTotal: $" + l[3] + cur,
					text(full.getWindow().getDecorView(), R.id.descripcion));
			full.findViewById(R.id.button1).performClick();
			assertFalse(full.isShowing());
		}

		step(d, 1, "Serie: A Folio:1026");
		step(d, -1, "Serie: B Folio:1024");

		// Recreated from its saved state, the screen loads its invoice again.
		FacturaDetailsActivity again = recreate(d);
		await("invoice 1024 again", () -> text(again, R.id.number).equals("Serie: B Folio:1024"));
	}

	@Test
	@Config(qualifiers = "large-land")
	public void largeScreenPaneShowsTheInvoiceLines() {
		// With the large-land qualifier the detail appears inside the list screen, under
		// R.id.content, rather than as a FacturaDetailsActivity.
		FacturasPendientesActivity list = pending();
		clickRow(list, 20);
		rows(list, 22);
		// Row 21 is 1027, the last invoice once page 2 is loaded.
		clickRow(list, 21);
		await("the pane", () -> list.findViewById(R.id.invoiceLineItems) != null);
		View pane = list.findViewById(R.id.content);
		assertEquals("A Folio 1027", text(pane, R.id.number));
		assertEquals("Parcialmente pagada", text(pane, R.id.status));
		assertEquals("2026-01-20 10:38:00", text(pane, R.id.date));
		assertEquals("Redes del Norte SA de CV", text(pane, R.id.empresaName));

		String[][] lines = { { "1", "Renta mensual Red Privada 20 Mbps (periodo 27)", "$2100.00", "$2100.00" },
				{ "4", "Lineas de Telefonia IP (periodo 27)", "$180.00", "$720.00" },
				{ "1", "Instalacion y configuracion (periodo 27)", "$1500.00", "$1500.00" } };
		LinearLayout items = (LinearLayout) pane.findViewById(R.id.invoiceLineItems);
		assertEquals(lines.length, items.getChildCount());
		// Pane columns, in order: quantity, description, unit price, total.
		int[] ids = { R.id.quant, R.id.txtTitle, R.id.unitPrice, R.id.totalPrice };
		for (int i = 0; i < lines.length; i++)
			for (int j = 0; j < ids.length; j++)
				assertEquals(lines[i][j], text(items.getChildAt(i), ids[j]));
	}

	@Test
	public void mailFromAPhoneOffersThePdfAndXml() throws Exception {
		// Row 4 is 1006; with its two lines, root child 2 is the one after them, which holds the
		// mail button.
		FacturaDetailsActivity d = detail(pending(), 4, "Serie: B Folio:1006");
		View button = ((LinearLayout) d.findViewById(R.id.root)).getChildAt(2).findViewById(R.id.button1);
		button.performClick();
		assertMailed("B", 1006, "2026-05-26 10:05:00", "IP publica adicional (periodo 6)",
				"Renta mensual Enlace Dedicado 100 Mbps (periodo 6)");
	}

	@Test
	@Config(qualifiers = "large-land")
	public void mailFromALargeScreenOffersThePdfAndXml() throws Exception {
		FacturasPendientesActivity list = pending();
		// Row 1 is 1002; its mail button shows in the pane.
		clickRow(list, 1);
		awaitView(list, R.id.button1).performClick();
		assertMailed("A", 1002, "2026-06-19 10:13:00", "Renta mensual Internet Empresarial 50 Mbps (periodo 2)",
				"Renta mensual Red Privada 20 Mbps (periodo 2)");
	}

	@Test
	public void searchByDatesStatusAndNumber() {
		// 2026-03-09 and 2026-04-26 are the dates of 1019 and 1011: both ends count whole days.
		BuscarFacturaActivity form = searchForm(new int[] { 2026, 3, 9 }, new int[] { 2026, 4, 26 }, 1);
		assertEquals("Impresas", text(form, R.id.estadoTxt));
		FacturasPendientesActivity results = search(form, "");
		assertEquals(folios(1011, 1013, 1015, 1017, 1019), rows(results, 5));
		assertEquals("Resultados", results.getTitle().toString());

		assertEquals(folios(1017), rows(search(form, "1017"), 1));
	}

	@Test
	public void nextFromTheLastInvoiceOfAFullLastPageStepsBack() {
		// The pending list (22) has no full last page; these dates give exactly 20 invoices.
		FacturasPendientesActivity results = search(searchForm(new int[] { 2026, 3, 3 }, new int[] { 2026, 6, 25 }, 0), "");
		// The 20 invoices fill the page, so the load-more row makes 21.
		rows(results, 21);
		FacturaDetailsActivity d = detail(results, 19, "Serie: A Folio:1020");
		// Next from 1020, the last row, gives 1020 again, which step detects through the new
		// number view; previous then gives 1019.
		step(d, 1, "Serie: A Folio:1020");
		step(d, -1, "Serie: A Folio:1019");
	}
}
