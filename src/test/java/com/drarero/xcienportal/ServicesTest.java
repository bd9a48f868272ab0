/*
 * Drives the services screens, reached from drawer row 2 after login, against the portal started
 * once for the class. It covers the list with its icons, load-more row and search, the phone
 * detail stepping across pages, and the large-screen pane. It also covers the consumption view, on
 * a phone as an activity and on a large screen as a dialog. The operative status is checked both
 * as a word and as the frames that the AnimationView's AnimationDrawable plays. The mail check
 * follows the chooser to its SENDTO intent and reads the attached PDF with PDFBox.
 */
package com.drarero.xcienportal;

import static com.drarero.xcienportal.AppDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import com.drarero.animation.AnimationView;
import com.drarero.xcien.adapters.ServiceItem;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Services of cliente1 (2001-2024, 20 a page): list, detail with operative status, consumption. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	/**
	 * Base of each service's consumption page; the service number and .html complete it.
	 */
	private static final String MRTG = "http://mrtg.portal.example/privado/redes-norte/servicio-";

	@BeforeClass
	public static void portal() {
		startPortal();
	}

	private static ServicesActivity openList() {
		return drawer(login(), 2, ServicesActivity.class);
	}

	/**
	 * Reads the title straight from the adapter's ServiceItem, so no row view has to be built.
	 */
	private static String title(ListAdapter adapter, int row) {
		return ((ServiceItem) adapter.getItem(row)).title;
	}

	/**
	 * The Robolectric shadow keeps the resource id a drawable was created from, so icons and
	 * frames are compared by id.
	 */
	private static int resId(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	/** The status word and the drawables the AnimationView plays, frame by frame. */
	private static void assertOperative(Activity activity, String word, int... frames) {
		assertEquals(word, text(activity, R.id.operative));
		AnimationDrawable animation = (AnimationDrawable) ((AnimationView) activity.findViewById(R.id.operativeImg)).getDrawable();
		// Collects each frame's resource id in order, so both the frame count and their order must
		// match.
		int[] shown = new int[animation.getNumberOfFrames()];
		for (int i = 0; i < shown.length; i++)
			shown[i] = resId(animation.getFrame(i));
		assertArrayEquals(frames, shown);
	}

	private static void menu(Activity activity, int id) {
		shadowOf(activity).getOptionsMenu().performIdentifierAction(id, 0);
	}

	/** Button1 mails, through a chooser, the PDF the stand-in made for that service. */
	private static void assertMailsConsumptionPdf(View screen, String name, int number) throws Exception {
		// The web view must have loaded this service's consumption page before button1 is tried.
		assertEquals(MRTG + number + ".html", shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl());
		screen.findViewById(R.id.button1).performClick();

		Intent chooser = nextStarted("the mail chooser");
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual mail intent in EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		// The PDF travels in EXTRA_STREAM as a content Uri whose authority must be the app's
		// provider.
		Uri pdf = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.drarero.xcien", pdf.getAuthority());
		// A PDF file begins with the four ASCII bytes %PDF.
		byte[] bytes = attachment(pdf);
		assertEquals("%PDF", new String(bytes, 0, 4, "US-ASCII"));
		// try-with-resources closes the parsed document; the extracted text must name both the
		// service and its number, and is the failure message when it does not.
		try (PDDocument document = Loader.loadPDF(bytes)) {
			String text = new PDFTextStripper().getText(document);
			assertTrue(text, text.contains("Servicio: " + name) && text.contains("Numero: " + number));
		}
	}

	@Test
	public void listsBothPagesAndSearches() {
		ServicesActivity services = openList();
		// 21 rows: services 2001 to 2020 plus the load-more row.
		ListView lv = list(services, 21);
		ListAdapter rows = lv.getAdapter();
		assertEquals("Enlace Dedicado 2001", title(rows, 0));
		// Row 4 is built as a view to check its two icons: the cancelled-service image and the
		// arrow.
		View cancelled = rows.getView(4, null, lv);
		assertEquals(R.drawable.serv_cancel, resId(((ImageView) cancelled.findViewById(R.id.imgIcon)).getDrawable()));
		assertEquals(R.drawable.arrow, resId(((ImageView) cancelled.findViewById(R.id.graph)).getDrawable()));
		assertEquals("Telefonia IP 2020", title(rows, 19));
		assertEquals("CARGAR MAS", title(rows, 20));

		click(lv, 20);
		// 24 rows and no load-more row: page two held only 4 services, so it was not full.
		ListAdapter all = list(services, 24).getAdapter();
		assertEquals("Enlace Dedicado 2001", title(all, 0));
		assertEquals("Telefonia IP 2024", title(all, 23));

		SearchView search = (SearchView) shadowOf(services).getOptionsMenu().findItem(R.id.action_websearch).getActionView();
		// Matching ignores case: red privada finds six services, the last of them 2023.
		search.setQuery("red privada", false);
		// The wait polls the adapter taken before the search, so the filter must change that same
		// adapter's count.
		await("the search", () -> all.getCount() == 6);
		assertEquals("Red Privada 2023", title(all, 5));
		// A bare number matches the one service whose title ends in it.
		search.setQuery("2012", false);
		await("the search by number", () -> all.getCount() == 1);
		assertEquals("Telefonia IP 2012", title(all, 0));
		// The one row found opens its own service.
		click(list(services, 1), 0);
		ServicesDetailsActivity detail = follow(ServicesDetailsActivity.class);
		awaitView(detail, R.id.operative);
		assertEquals("Telefonia IP 2012", text(detail, R.id.name));
	}

	@Test
	public void aPhoneDetailStepsAcrossThePageBoundary() {
		// Index 19 is 2020, the last service of page one, so the first next has to fetch page two.
		click(list(openList(), 21), 19);
		ServicesDetailsActivity detail = follow(ServicesDetailsActivity.class);
		awaitView(detail, R.id.operative);
		assertEquals("Telefonia IP 2020", text(detail, R.id.name));
		assertOperative(detail, "OK", R.drawable.serv_oper_0, R.drawable.serv_oper_1, R.drawable.serv_oper_2, R.drawable.serv_oper_3);

		// Next from the end of page one lands on the first service of page two.
		menu(detail, R.id.action_next);
		await("the first service of page 2", () -> text(detail, R.id.name).equals("Enlace Dedicado 2021"));
		assertOperative(detail, "OK", R.drawable.serv_oper_0, R.drawable.serv_oper_1, R.drawable.serv_oper_2, R.drawable.serv_oper_3);
		menu(detail, R.id.action_next);
		await("service 2022", () -> text(detail, R.id.name).equals("Internet Empresarial 2022"));
		// A suspended service shows Alerta with three alert frames, where OK plays four.
		assertEquals("Suspendido", text(detail, R.id.status));
		assertOperative(detail, "Alerta", R.drawable.serv_oper_alerta_0, R.drawable.serv_oper_alerta_1, R.drawable.serv_oper_alerta_2);

		menu(detail, R.id.action_previous);
		await("service 2021 again", () -> text(detail, R.id.name).equals("Enlace Dedicado 2021"));
		menu(detail, R.id.action_previous);
		await("the last service of page 1", () -> text(detail, R.id.name).equals("Telefonia IP 2020"));
		// 2019 is not monitored: its status request fails, and the status shows as unknown.
		menu(detail, R.id.action_previous);
		await("service 2019", () -> text(detail, R.id.name).equals("Red Privada 2019"));
		assertOperative(detail, "Desconocido", R.drawable.serv_oper_descon_0);

		// Recreated from its saved state, the screen loads the service it was opened on.
		ServicesDetailsActivity again = recreate(detail);
		// The recreated screen shows 2020, the service it was opened on, not 2019, which it had
		// stepped to.
		await("service 2020 again", () -> text(again, R.id.name).equals("Telefonia IP 2020"));
	}

	@Test
	@Config(qualifiers = "large-land")
	public void theLargeScreenPaneShowsTheClickedServiceAfterPage2() {
		ServicesActivity services = openList();
		// Page two is loaded first, so indexes 0 to 23 in the 24-row list are all services; on a
		// large screen a row fills the pane inside ServicesActivity.
		click(list(services, 21), 20);
		click(list(services, 24), 2);
		awaitView(services, R.id.operative);
		assertEquals("#2003", text(services, R.id.number));
		assertEquals("Suspendido", text(services, R.id.status));
		// 2003 is Suspendido yet shows Falla with a single frame, so the service status and the
		// operative status are separate values.
		assertOperative(services, "Falla", R.drawable.serv_oper_falla_0);
		// 2019 is not monitored: its status request fails, and the status shows as unknown.
		click(list(services, 24), 18);
		await("service 2019", () -> text(services, R.id.number).equals("#2019"));
		assertOperative(services, "Desconocido", R.drawable.serv_oper_descon_0);
	}

	@Test
	public void aPhoneMailsTheConsumptionPdfOfItsService() throws Exception {
		// Row 7 is service 2008; its consumo button opens ConsumoActivity, whose decor view holds
		// the web view and button1.
		click(list(openList(), 21), 7);
		ServicesDetailsActivity detail = follow(ServicesDetailsActivity.class);
		awaitView(detail, R.id.consumo).performClick();
		ConsumoActivity consumo = follow(ConsumoActivity.class);
		assertMailsConsumptionPdf(consumo.getWindow().getDecorView(), "Telefonia IP 2008", 2008);
	}

	@Test
	@Config(qualifiers = "large-land")
	public void theLargeScreenDialogMailsTheConsumptionPdfOfItsService() throws Exception {
		ServicesActivity services = openList();
		click(list(services, 21), 9);
		// On a large screen the consumo button opens a dialog holding the web view rather than a
		// new activity.
		awaitView(services, R.id.consumo).performClick();
		Dialog dialog = awaitDialog(R.id.webview);
		assertMailsConsumptionPdf(dialog.getWindow().getDecorView(), "Internet Empresarial 2010", 2010);
	}
}
