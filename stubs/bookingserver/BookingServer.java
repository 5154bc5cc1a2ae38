/*
 * Stand-in for the company's booking server, which cannot be had here. A small HTTP server (the
 * JDK's com.sun.net.httpserver) on 127.0.0.1 answers the app's API actions at /api/do and serves
 * the fleet photos at /photos/<file>. Each device's profile, passengers, addresses and rides live
 * in memory under its UUID; the company's own data (app data, fleet, services, airports, airlines
 * and a city table giving saved addresses their coordinates) comes from company.json beside it.
 * The app is pointed at it with the system property booking.api = http://127.0.0.1:<port>/api/do.
 */
package bookingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingServer {

	static final String[] USER_FIELDS = {"first_name", "last_name", "phone", "email", "confirm_email", "cc_number", "cc_exp", "country"};
	static final String[] ADDRESS_FIELDS = {"name", "address", "city", "state", "zip", "country"};
	static final String[] PASSENGER_FIELDS = {"name", "phone", "email"};

	static class Device {
		JSONObject user_data;
		List<JSONObject> pax_list = new ArrayList<JSONObject>();
		List<JSONObject> addresses = new ArrayList<JSONObject>();
		List<JSONObject> reservations = new ArrayList<JSONObject>();
	}

	final File dir;
	final JSONObject company;
	final HttpServer server;
	final Map<String, Device> devices = new HashMap<String, Device>();
	int last_id = 1000;

	/**
	 * Starts serving on the given port (0: any free one) with the data of dir/company.json.
	 */
	public BookingServer(int port, File dir) throws IOException, JSONException {
		this.dir = dir;
		company = new JSONObject(new String(Files.readAllBytes(new File(dir, "company.json").toPath()), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/do", this::api);
		server.createContext("/photos/", this::photo);
		server.start();
	}

	public String apiUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/do";
	}

	void api(HttpExchange exchange) throws IOException {
		JSONObject reply;
		try {
			JSONObject params = parse(exchange.getRequestURI().getRawQuery());
			Device device = devices.computeIfAbsent(params.optString("UUID"), k -> new Device());
			reply = handle(device, params.optString("action"), params);
		} catch (Exception e) {
			e.printStackTrace();
			reply = null;
		}
		if (reply == null) {
			send(exchange, 400, "application/json", "{\"error\":\"bad request\"}".getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	void photo(HttpExchange exchange) throws IOException {
		File file = new File(dir, "photos/" + new File(exchange.getRequestURI().getPath()).getName());
		if (file.isFile()) {
			send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * Reads the query as the app builds it: name=v, name[]=v into an array, name[key]=v into an
	 * object.
	 */
	static JSONObject parse(String query) throws JSONException {
		JSONObject params = new JSONObject();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			int bracket = name.indexOf('[');
			if (bracket < 0) {
				params.put(name, value);
				continue;
			}
			String key = name.substring(bracket + 1, name.length() - 1);
			name = name.substring(0, bracket);
			if (key.isEmpty()) {
				if (params.optJSONArray(name) == null) params.put(name, new JSONArray());
				params.getJSONArray(name).put(value);
			} else {
				if (params.optJSONObject(name) == null) params.put(name, new JSONObject());
				params.getJSONObject(name).put(key, value);
			}
		}
		return params;
	}

	static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	JSONObject handle(Device device, String action, JSONObject p) throws JSONException {
		switch (action) {
		case "get_app_data":
			return company.getJSONObject("app_data");
		case "get_user_data":
			return new JSONObject().put("user_data", device.user_data != null ? device.user_data : copy(new JSONObject(), new JSONObject(), USER_FIELDS));
		case "save_settings":
			return new JSONObject().put("user_data", saveSettings(device, p));
		case "get-pax-list":
			return new JSONObject().put("pax_list", new JSONArray(device.pax_list));
		case "save_passenger": {
			JSONObject passenger = find(device.pax_list, "id", p.optString("passenger_id"));
			if (passenger == null) {
				passenger = new JSONObject().put("id", nextId()).put("me", "0");
				device.pax_list.add(passenger);
			}
			return new JSONObject().put("passenger", copy(p, passenger, PASSENGER_FIELDS));
		}
		case "delete_passenger":
			return remove(device.pax_list, "id", p.optString("passenger_id"));
		case "get-addresses":
			return new JSONObject().put("address_list", new JSONArray(device.addresses));
		case "save_address":
			return new JSONObject().put("address", saveAddress(device, p));
		case "delete_address":
			return remove(device.addresses, "id", p.optString("address_id"));
		case "get-fleet": {
			JSONArray fleet = new JSONArray();
			for (int i = 0; i < company.getJSONArray("fleet").length(); i++) {
				JSONObject vehicle = new JSONObject(company.getJSONArray("fleet").getJSONObject(i).toString());
				vehicle.put("photo", apiUrl().replace("/api/do", "/photos/") + vehicle.getString("photo"));
				fleet.put(vehicle);
			}
			return new JSONObject().put("fleet_list", fleet);
		}
		case "get-services":
			return new JSONObject().put("services_list", company.getJSONArray("services"));
		case "get_airlines":
			return new JSONObject().put("airline_list", company.getJSONArray("airlines"));
		case "get_airports":
			return new JSONObject().put("airport_list", nearestAirports(Double.parseDouble(p.getString("latitude")), Double.parseDouble(p.getString("longitude"))));
		case "save_reservation": {
			JSONObject reservation = new JSONObject(p.toString());
			reservation.remove("UUID");
			reservation.remove("APPID");
			reservation.remove("action");
			reservation.put("conf", nextId()).put("canceled", "0").put("last_ready_pickup", "").put("last_late_pickup", "");
			device.reservations.add(reservation);
			return new JSONObject().put("conf", reservation.getString("conf"));
		}
		case "get-reservations": {
			JSONArray list = new JSONArray();
			for (JSONObject reservation : device.reservations) {
				list.put(describe(reservation));
			}
			return new JSONObject().put("reservations_list", list);
		}
		case "cancel_reservation":
			return report(device, p, "canceled", "1");
		case "ready_pickup":
			return report(device, p, "last_ready_pickup", "Ready for pickup, sent at " + now());
		case "late_pickup":
			return report(device, p, "last_late_pickup", "Running late, sent at " + now());
		default:
			return null;
		}
	}

	/**
	 * Stores the profile under the device's one id; the account holder is then the first entry of
	 * the passenger list.
	 */
	JSONObject saveSettings(Device device, JSONObject p) throws JSONException {
		String id = device.user_data != null ? device.user_data.getString("id") : nextId();
		device.user_data = copy(p, new JSONObject().put("id", id), USER_FIELDS);
		JSONObject holder = find(device.pax_list, "id", id);
		if (holder == null) {
			holder = new JSONObject().put("id", id).put("me", "1");
			device.pax_list.add(0, holder);
		}
		holder.put("name", p.optString("first_name") + " " + p.optString("last_name"));
		holder.put("phone", p.optString("phone")).put("email", p.optString("email"));
		return device.user_data;
	}

	/**
	 * Saves a new address (empty id) or an existing one, with its city's coordinates from the city
	 * table, or empty ones for a city not in it.
	 */
	JSONObject saveAddress(Device device, JSONObject p) throws JSONException {
		JSONObject address = find(device.addresses, "id", p.optString("address_id"));
		if (address == null) {
			address = new JSONObject().put("id", nextId());
			device.addresses.add(address);
		}
		copy(p, address, ADDRESS_FIELDS);
		JSONObject city = null;
		JSONObject cities = company.getJSONObject("cities");
		for (Iterator<String> names = cities.keys(); names.hasNext(); ) {
			String name = names.next();
			if (name.equalsIgnoreCase(p.optString("city").trim())) city = cities.getJSONObject(name);
		}
		address.put("latitude", city == null ? "" : city.getString("latitude"));
		address.put("longitude", city == null ? "" : city.getString("longitude"));
		return address;
	}

	JSONArray nearestAirports(final double latitude, final double longitude) throws JSONException {
		List<JSONObject> airports = new ArrayList<JSONObject>();
		for (int i = 0; i < company.getJSONArray("airports").length(); i++) {
			airports.add(company.getJSONArray("airports").getJSONObject(i));
		}
		airports.sort(Comparator.comparingDouble(a -> distance(latitude, longitude, a.optDouble("latitude"), a.optDouble("longitude"))));
		return new JSONArray(airports);
	}

	/**
	 * Great-circle distance in kilometres.
	 */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/**
	 * A saved ride as the app's lists read it: the saved values plus the texts derived from them.
	 */
	static JSONObject describe(JSONObject saved) throws JSONException {
		JSONObject r = new JSONObject(saved.toString());
		r.put("passenger", saved.optString("passenger_name"));
		r.put("vehicle", saved.optString("vehicle_type"));
		JSONObject from_address = saved.optJSONObject("from_address");
		r.put("from", saved.has("from_airport_name") ? saved.getString("from_airport_name") : from_address != null ? from_address.optString("name") : "");
		r.put("datetime", saved.optString("data") + " at " + saved.optString("time"));
		try {
			Date date = new SimpleDateFormat("MMM dd, yyyy hh:mm aa", Locale.US).parse(saved.optString("data") + " " + saved.optString("time"));
			r.put("datetime_format", new SimpleDateFormat("yyyy-MM-dd HH:mm aa", Locale.US).format(date));
		} catch (java.text.ParseException e) {
			r.put("datetime_format", "");
		}
		if (!r.has("stops")) r.put("stops", new JSONArray());
		if (!r.has("stops_notes")) r.put("stops_notes", new JSONArray());
		return r;
	}

	/**
	 * Sets field to value on the ride whose conf is the reservation_id, and replies the new value.
	 */
	static JSONObject report(Device device, JSONObject p, String field, String value) throws JSONException {
		JSONObject reservation = find(device.reservations, "conf", p.optString("reservation_id"));
		if (reservation == null) return null;
		reservation.put(field, value);
		return new JSONObject().put(field, value).put("conf", reservation.getString("conf"));
	}

	static JSONObject remove(List<JSONObject> list, String key, String id) throws JSONException {
		JSONObject item = find(list, key, id);
		if (item == null) return null;
		list.remove(item);
		return new JSONObject().put("deleted", id);
	}

	static JSONObject find(List<JSONObject> list, String key, String id) {
		for (JSONObject item : list) {
			if (item.optString(key).equals(id)) return item;
		}
		return null;
	}

	/**
	 * Copies the given fields from one object to the other, "" for a missing one.
	 */
	static JSONObject copy(JSONObject from, JSONObject to, String[] fields) throws JSONException {
		for (String field : fields) {
			to.put(field, from.optString(field));
		}
		return to;
	}

	String nextId() {
		return String.valueOf(++last_id);
	}

	static String now() {
		return new SimpleDateFormat("hh:mm aa", Locale.US).format(new Date());
	}
}
