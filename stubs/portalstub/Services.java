// Part of the stand-in for the provider's customer-portal server (see PortalStub).
// The form API: one method per "service" value, each answering from the data file and the request.
package portalstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;
import portalstub.PortalData.Invoice;
import portalstub.PortalData.Item;
import portalstub.PortalData.Payment;
import portalstub.PortalData.Service;
import portalstub.PortalData.Ticket;
import portalstub.PortalData.Transaction;
import portalstub.PortalData.User;

/**
 * Checks the username and password against the loaded data, then dispatches on the form's
 * "service" value to one handler, which builds either a JSON answer or a PDF or XML document for
 * that user's records. A JSON answer carries an "error" flag, plus either "results" or a message
 * and messagecode. A missing or malformed number, date or status parameter throws BadParameter
 * inside a handler, and answer turns it into a BAD_PARAMETER error. Wrong credentials are rejected
 * before the service is read. List services filter by whole days (both ends included) and by a
 * status set, then return one page of 20 records; a missing page, or one of 0 or less, gives the
 * first page.
 */
final class Services {

	static final int PAGE_SIZE = 20;
	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/** The permission keys the login answer always carries. */
	static final List<String> PERMISSIONS = List.of("ticket-list", "ticket-detail", "invoice-list",
			"invoice-detail", "invoice-xml", "invoice-pdf", "payment-list", "service-list",
			"service-operativestatus", "count", "mrtg-pdf");

	/** What is sent back: a content type and the body. */
	record Reply(String contentType, byte[] body) {
	}

	/** A request parameter that is missing or malformed. */
	private static final class BadParameter extends RuntimeException {
		BadParameter(String message) {
			super(message);
		}
	}

	private final PortalData data;
	private final Gson gson = new GsonBuilder().serializeNulls().create();

	Services(PortalData data) {
		this.data = data;
	}

	Reply answer(String username, String password, Map<String, String> form) {
		User user = data.user(username, password);
		if (user == null) {
			return error("Usuario o contrasena incorrectos", "AUTH_FAILED");
		}
		String service = form.getOrDefault("service", "");
		try {
			return switch (service) {
				case "login" -> login(user);
				case "count" -> count(user, form);
				case "service-list" -> serviceList(user, form);
				case "service-operativestatus" -> operativeStatus(user, form);
				case "ticket-list" -> ticketList(user, form);
				case "ticket-detail" -> ticketDetail(user, form);
				case "invoice-list" -> invoiceList(user, form);
				case "invoice-detail" -> invoiceDetail(user, form);
				case "invoice-pdf" -> invoiceDocument(user, form, false);
				case "invoice-xml" -> invoiceDocument(user, form, true);
				case "payment-list" -> paymentList(user, form);
				case "payment-detail" -> paymentDetail(user, form);
				case "mrtg-pdf" -> mrtgPdf(user, form);
				default -> error("Servicio desconocido: " + service, "UNKNOWN_SERVICE");
			};
		} catch (BadParameter e) {
			return error(e.getMessage(), "BAD_PARAMETER");
		}
	}

	Reply error(String message, String messagecode) {
		JsonObject answer = new JsonObject();
		answer.addProperty("error", true);
		answer.addProperty("message", message);
		answer.addProperty("messagecode", messagecode);
		return json(answer);
	}

	private Reply login(User user) {
		JsonObject permissions = new JsonObject();
		for (String key : PERMISSIONS) {
			permissions.addProperty(key, Boolean.TRUE.equals(user.permissions.get(key)));
		}
		JsonArray companies = new JsonArray();
		// The client has five company slots; a null entry is an empty slot.
		user.companies.stream().limit(5).forEach(companies::add);
		JsonObject answer = new JsonObject();
		answer.addProperty("error", false);
		answer.addProperty("message", "Bienvenido " + user.fullname);
		answer.addProperty("messagecode", "LOGIN_OK");
		answer.addProperty("fullname", user.fullname);
		answer.addProperty("email", user.email);
		answer.add("permissions", permissions);
		answer.add("companies", companies);
		return json(answer);
	}

	private Reply count(User user, Map<String, String> form) {
		String type = form.getOrDefault("type", "");
		if (!type.equals("invoices-topay")) {
			return error("Tipo de conteo desconocido: " + type, "UNKNOWN_TYPE");
		}
		JsonObject count = new JsonObject();
		count.addProperty("type", type);
		count.addProperty("count", user.invoices.stream().filter(i -> i.status == 2 || i.status == 3).count());
		return results(count);
	}

	private Reply serviceList(User user, Map<String, String> form) {
		return page(user.services.stream().map(s -> service(user, s)), form);
	}

	private Reply operativeStatus(User user, Map<String, String> form) {
		Service service = user.service(intParam(form, "number"));
		if (service == null) {
			return notFound("el servicio");
		}
		if (service.operativestatus == null) {
			return error("El servicio no esta monitoreado", "NOT_MONITORED");
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("error", false);
		answer.addProperty("results", service.operativestatus);
		return json(answer);
	}

	private Reply ticketList(User user, Map<String, String> form) {
		Predicate<String> days = dayRange(form);
		Set<Integer> statuses = statuses(form);
		return page(user.tickets.stream()
				.filter(t -> days.test(t.creationdate) && (statuses == null || statuses.contains(t.status)))
				.map(t -> ticket(user, t)), form);
	}

	private Reply ticketDetail(User user, Map<String, String> form) {
		int number = intParam(form, "id");
		for (Ticket ticket : user.tickets) {
			if (ticket.number == number) {
				JsonObject detail = ticket(user, ticket);
				detail.addProperty("customerlegalname", user.customerlegalname);
				detail.addProperty("customername", user.customername);
				return results(detail);
			}
		}
		return notFound("el ticket");
	}

	private Reply invoiceList(User user, Map<String, String> form) {
		Predicate<String> days = dayRange(form);
		Set<Integer> statuses = statuses(form);
		String number = form.getOrDefault("invoicenumber", "").trim();
		return page(user.invoices.stream()
				.filter(i -> days.test(i.invoicedate) && (statuses == null || statuses.contains(i.status)))
				.filter(i -> number.isEmpty() || number.equals(Integer.toString(i.invoicenumber)))
				.map(i -> invoice(user, i)), form);
	}

	private Reply invoiceDetail(User user, Map<String, String> form) {
		Invoice invoice = findInvoice(user, intParam(form, "id"));
		if (invoice == null) {
			return notFound("la factura");
		}
		JsonObject detail = invoice(user, invoice);
		detail.addProperty("taxid", user.taxid);
		detail.addProperty("subtotal", invoice.subtotal());
		detail.addProperty("iva", invoice.iva());
		JsonArray items = new JsonArray();
		for (Item item : invoice.items) {
			JsonObject line = new JsonObject();
			line.addProperty("quantity", item.quantity);
			line.addProperty("unitvalue", PortalData.money(item.unitvalue));
			line.addProperty("total", item.total());
			line.addProperty("description", item.description);
			items.add(line);
		}
		detail.add("items", items);
		return results(detail);
	}

	private Reply invoiceDocument(User user, Map<String, String> form, boolean xml) {
		Invoice invoice = findInvoice(user, intParam(form, "id"));
		if (invoice == null) {
			return notFound("la factura");
		}
		return xml
				? new Reply("application/xml; charset=utf-8", Documents.invoiceXml(user, invoice))
				: new Reply("application/pdf", Documents.invoicePdf(user, invoice));
	}

	private Reply paymentList(User user, Map<String, String> form) {
		return page(user.payments.stream().map(p -> payment(user, p)), form);
	}

	private Reply paymentDetail(User user, Map<String, String> form) {
		int id = intParam(form, "id");
		for (Payment payment : user.payments) {
			if (payment.paymentid == id) {
				JsonArray transactions = new JsonArray();
				for (Transaction t : payment.transactions) {
					JsonObject transaction = new JsonObject();
					transaction.addProperty("invoicenumber", t.invoicenumber);
					transaction.addProperty("invoiceseries", t.invoiceseries);
					transaction.addProperty("currencyname", payment.currencyname);
					transaction.addProperty("currencycode", payment.currencycode);
					transaction.addProperty("group", t.group);
					transaction.addProperty("total", PortalData.money(t.total));
					transactions.add(transaction);
				}
				JsonObject detail = payment(user, payment);
				detail.add("transactions", transactions);
				return results(detail);
			}
		}
		return notFound("el pago");
	}

	private Reply mrtgPdf(User user, Map<String, String> form) {
		String url = form.getOrDefault("url", "");
		for (Service service : user.services) {
			if (service.hasMrtg() && service.urlmrtg.equals(url)) {
				return new Reply("application/pdf", Documents.consumptionPdf(service));
			}
		}
		return notFound("el servicio de esa url");
	}

	// The records as the client reads them (key names are those of its model classes).

	private static JsonObject service(User user, Service s) {
		JsonObject o = new JsonObject();
		o.addProperty("number", s.number);
		o.addProperty("customerid", user.customerid);
		o.addProperty("status", s.status);
		o.addProperty("name", s.name);
		o.addProperty("description", s.description);
		o.addProperty("customerlegalname", user.customerlegalname);
		o.addProperty("comments", s.comments);
		o.addProperty("reference", s.reference);
		o.addProperty("urlmrtg", s.urlmrtg);
		o.addProperty("date", s.date);
		return o;
	}

	private static JsonObject ticket(User user, Ticket t) {
		Service service = user.service(t.service);
		JsonObject o = new JsonObject();
		o.addProperty("number", t.number);
		o.addProperty("customerid", user.customerid);
		o.addProperty("status", t.status);
		o.addProperty("servicename", service == null ? "" : service.name);
		o.addProperty("description", t.description);
		o.addProperty("creationdate", t.creationdate);
		return o;
	}

	private static JsonObject invoice(User user, Invoice i) {
		JsonObject o = new JsonObject();
		o.addProperty("customerid", user.customerid);
		o.addProperty("invoiceid", i.invoiceid);
		o.addProperty("invoicenumber", i.invoicenumber);
		o.addProperty("status", i.status);
		o.addProperty("invoicedate", i.invoicedate);
		o.addProperty("customerlegalname", user.customerlegalname);
		o.addProperty("invoiceseries", i.invoiceseries);
		o.addProperty("currencyname", i.currencyname);
		o.addProperty("currencycode", i.currencycode);
		o.addProperty("total", i.total());
		return o;
	}

	private static JsonObject payment(User user, Payment p) {
		JsonObject o = new JsonObject();
		o.addProperty("paymentid", p.paymentid);
		o.addProperty("customerid", user.customerid);
		o.addProperty("status", p.status);
		o.addProperty("date", p.date);
		o.addProperty("customerlegalname", user.customerlegalname);
		o.addProperty("total", p.total());
		o.addProperty("reference", p.reference);
		o.addProperty("comments", p.comments);
		o.addProperty("paymenttype", p.paymenttype);
		o.addProperty("currencyname", p.currencyname);
		o.addProperty("currencycode", p.currencycode);
		return o;
	}

	private static Invoice findInvoice(User user, int invoiceid) {
		return user.invoices.stream().filter(i -> i.invoiceid == invoiceid).findFirst().orElse(null);
	}

	// Answers.

	private Reply page(Stream<JsonObject> records, Map<String, String> form) {
		String value = form.getOrDefault("page", "").trim();
		// Pages count from 1; a missing page is the first, and so is 0 or less.
		int page = value.isEmpty() ? 1 : Math.max(1, parseInt("page", value));
		JsonArray results = new JsonArray();
		records.skip((long) (page - 1) * PAGE_SIZE).limit(PAGE_SIZE).forEach(results::add);
		return results(results);
	}

	private Reply results(JsonElement results) {
		JsonObject answer = new JsonObject();
		answer.addProperty("error", false);
		answer.add("results", results);
		return json(answer);
	}

	private Reply notFound(String what) {
		return error("No se encontro " + what + " para este usuario", "NOT_FOUND");
	}

	private Reply json(JsonObject answer) {
		return new Reply("application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
	}

	// Parameters.

	private static int intParam(Map<String, String> form, String name) {
		return parseInt(name, form.getOrDefault(name, "").trim());
	}

	private static int parseInt(String name, String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new BadParameter("Parametro " + name + " invalido: " + value);
		}
	}

	/** The status filter: one value or a comma list such as "2,3"; null when absent. */
	private static Set<Integer> statuses(Map<String, String> form) {
		String value = form.getOrDefault("status", "").trim();
		if (value.isEmpty()) {
			return null;
		}
		Set<Integer> statuses = new HashSet<>();
		for (String status : value.split(",")) {
			statuses.add(parseInt("status", status.trim()));
		}
		return statuses;
	}

	/**
	 * The fromdate/todate filter on a record's date, by whole days, both ends included. Each value
	 * is a date and time, yyyy-MM-dd HH:mm:ss, as the app sends the start and the end of a day.
	 */
	private static Predicate<String> dayRange(Map<String, String> form) {
		LocalDate from = day(form, "fromdate");
		LocalDate to = day(form, "todate");
		return date -> {
			LocalDate day = LocalDate.parse(date.substring(0, 10));
			return (from == null || !day.isBefore(from)) && (to == null || !day.isAfter(to));
		};
	}

	private static LocalDate day(Map<String, String> form, String name) {
		String value = form.getOrDefault(name, "").trim();
		if (value.isEmpty()) {
			return null;
		}
		try {
			return LocalDateTime.parse(value, DATE_TIME).toLocalDate();
		} catch (DateTimeParseException e) {
			throw new BadParameter("Parametro " + name + " invalido: " + value);
		}
	}
}
