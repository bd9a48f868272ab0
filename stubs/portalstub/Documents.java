// Part of the stand-in for the provider's customer-portal server (see PortalStub).
// The documents it serves besides JSON: invoice PDF and XML, consumption PDF and HTML page.
package portalstub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import portalstub.PortalData.Invoice;
import portalstub.PortalData.Item;
import portalstub.PortalData.Sample;
import portalstub.PortalData.Service;
import portalstub.PortalData.User;

final class Documents {

	private static final int LINES_PER_PAGE = 45;

	private Documents() {
	}

	static byte[] invoicePdf(User user, Invoice invoice) {
		List<String> lines = new ArrayList<>();
		lines.add("Factura");
		lines.add("Serie: " + invoice.invoiceseries);
		lines.add("Folio: " + invoice.invoicenumber);
		lines.add("Fecha: " + invoice.invoicedate);
		lines.add("Cliente: " + user.customerlegalname);
		lines.add("RFC: " + user.taxid);
		lines.add("");
		lines.add("Cantidad | Descripcion | Valor unitario | Importe");
		for (Item item : invoice.items) {
			lines.add(item.quantity + " | " + item.description + " | " + PortalData.money(item.unitvalue) + " | " + item.total());
		}
		lines.add("");
		lines.add("Subtotal: " + invoice.subtotal() + " " + invoice.currencycode);
		lines.add("IVA: " + invoice.iva() + " " + invoice.currencycode);
		lines.add("Total: " + invoice.total() + " " + invoice.currencycode);
		return pdf(lines);
	}

	static byte[] invoiceXml(User user, Invoice invoice) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<factura serie=\"").append(escape(invoice.invoiceseries))
				.append("\" folio=\"").append(invoice.invoicenumber)
				.append("\" fecha=\"").append(escape(invoice.invoicedate))
				.append("\" moneda=\"").append(escape(invoice.currencycode)).append("\">\n");
		xml.append("  <receptor nombre=\"").append(escape(user.customerlegalname))
				.append("\" rfc=\"").append(escape(user.taxid)).append("\"/>\n");
		xml.append("  <conceptos>\n");
		for (Item item : invoice.items) {
			xml.append("    <concepto cantidad=\"").append(item.quantity)
					.append("\" descripcion=\"").append(escape(item.description))
					.append("\" valorUnitario=\"").append(PortalData.money(item.unitvalue))
					.append("\" importe=\"").append(item.total()).append("\"/>\n");
		}
		xml.append("  </conceptos>\n");
		xml.append("  <totales subtotal=\"").append(invoice.subtotal())
				.append("\" iva=\"").append(invoice.iva())
				.append("\" total=\"").append(invoice.total()).append("\"/>\n");
		xml.append("</factura>\n");
		return xml.toString().getBytes(StandardCharsets.UTF_8);
	}

	static byte[] consumptionPdf(Service service) {
		List<String> lines = new ArrayList<>();
		lines.add("Consumo");
		lines.add("Servicio: " + service.name);
		lines.add("Numero: " + service.number);
		lines.add("");
		lines.add("Fecha | Entrada (Mbps) | Salida (Mbps)");
		for (Sample sample : service.samples) {
			lines.add(sample.time + " | " + PortalData.money(sample.inmbps) + " | " + PortalData.money(sample.outmbps));
		}
		return pdf(lines);
	}

	static byte[] consumptionHtml(Service service) {
		StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html>\n<head><meta charset=\"utf-8\"><title>Consumo ")
				.append(escape(service.name)).append("</title></head>\n<body>\n");
		html.append("<h1>").append(escape(service.name)).append("</h1>\n");
		html.append("<p>Servicio ").append(service.number).append("</p>\n");
		html.append("<table border=\"1\">\n<tr><th>Fecha</th><th>Entrada (Mbps)</th><th>Salida (Mbps)</th></tr>\n");
		for (Sample sample : service.samples) {
			html.append("<tr><td>").append(escape(sample.time))
					.append("</td><td>").append(PortalData.money(sample.inmbps))
					.append("</td><td>").append(PortalData.money(sample.outmbps)).append("</td></tr>\n");
		}
		html.append("</table>\n</body>\n</html>\n");
		return html.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** A PDF with one line of text per entry, on as many pages as needed. */
	private static byte[] pdf(List<String> lines) {
		try (PDDocument document = new PDDocument()) {
			PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
			for (int first = 0; first < lines.size(); first += LINES_PER_PAGE) {
				PDPage page = new PDPage(PDRectangle.LETTER);
				document.addPage(page);
				try (PDPageContentStream text = new PDPageContentStream(document, page)) {
					text.beginText();
					text.setFont(font, 11);
					text.setLeading(15);
					text.newLineAtOffset(50, 740);
					for (String line : lines.subList(first, Math.min(first + LINES_PER_PAGE, lines.size()))) {
						text.showText(line);
						text.newLine();
					}
					text.endText();
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			document.save(out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Escapes text for XML and HTML content and attribute values. */
	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
