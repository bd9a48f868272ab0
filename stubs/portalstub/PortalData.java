// Part of the stand-in for the provider's customer-portal server (see PortalStub).
// The records of stubs/portal-data.json, read with Gson, and the amounts computed from them.
package portalstub;

import com.google.gson.Gson;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

final class PortalData {

	static final BigDecimal IVA_RATE = new BigDecimal("0.16");

	List<User> users;

	static PortalData load(Path file) throws IOException {
		try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			return new Gson().fromJson(in, PortalData.class);
		}
	}

	/** The user with this name and password, or null. */
	User user(String username, String password) {
		for (User user : users) {
			if (user.username.equals(username) && user.password.equals(password)) {
				return user;
			}
		}
		return null;
	}

	/** The service (of any user) whose urlmrtg has this path, or null. */
	Service serviceByMrtgPath(String path) {
		for (User user : users) {
			for (Service service : user.services) {
				if (service.hasMrtg() && URI.create(service.urlmrtg).getPath().equals(path)) {
					return service;
				}
			}
		}
		return null;
	}

	static BigDecimal money(BigDecimal amount) {
		return amount.setScale(2, RoundingMode.HALF_UP);
	}

	static final class User {
		String username;
		String password;
		String fullname;
		String email;
		int customerid;
		String customername;
		String customerlegalname;
		String taxid;
		Map<String, Boolean> permissions;
		List<String> companies;
		List<Service> services;
		List<Ticket> tickets;
		List<Invoice> invoices;
		List<Payment> payments;

		Service service(int number) {
			return services.stream().filter(s -> s.number == number).findFirst().orElse(null);
		}
	}

	static final class Service {
		int number;
		int status;
		/** Null for a service that is not monitored. */
		Integer operativestatus;
		String name;
		String description;
		String comments;
		String reference;
		String date;
		String urlmrtg;
		List<Sample> samples;

		boolean hasMrtg() {
			return urlmrtg != null && !urlmrtg.isEmpty();
		}
	}

	/** One consumption reading of a service, in Mbps. */
	static final class Sample {
		String time;
		BigDecimal inmbps;
		BigDecimal outmbps;
	}

	static final class Ticket {
		int number;
		int status;
		/** The number of the user's service the ticket is about. */
		int service;
		String description;
		String creationdate;
	}

	static final class Invoice {
		int invoiceid;
		int invoicenumber;
		String invoiceseries;
		int status;
		String invoicedate;
		String currencyname;
		String currencycode;
		List<Item> items;

		BigDecimal subtotal() {
			return money(items.stream().map(Item::total).reduce(BigDecimal.ZERO, BigDecimal::add));
		}

		BigDecimal iva() {
			return money(subtotal().multiply(IVA_RATE));
		}

		BigDecimal total() {
			return money(subtotal().add(iva()));
		}
	}

	static final class Item {
		int quantity;
		BigDecimal unitvalue;
		String description;

		BigDecimal total() {
			return money(unitvalue.multiply(BigDecimal.valueOf(quantity)));
		}
	}

	static final class Payment {
		int paymentid;
		int status;
		String date;
		String reference;
		String comments;
		String paymenttype;
		String currencyname;
		String currencycode;
		List<Transaction> transactions;

		BigDecimal total() {
			return money(transactions.stream().map(t -> t.total).reduce(BigDecimal.ZERO, BigDecimal::add));
		}
	}

	/** The part of a payment applied to one invoice. */
	static final class Transaction {
		int invoicenumber;
		int invoiceseries;
		int group;
		BigDecimal total;
	}
}
