package com.briroto.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.briroto.android.core.GJson;
import com.briroto.android.json.JsonUtil;
import com.briroto.android.sync.JsonValue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the location-sharing SDK's server, which can't be had. A small HTTP server (the
 * JDK's com.sun.net.httpserver) on 127.0.0.1 that keeps accounts, tokens, tickets, invites, groups,
 * ticket requests and location tracks in memory and answers the SDK's batch POSTs to
 * {@code /v1/batch?oauth_token=...}: each element {"method","url","body"} of the posted array is
 * run in order and answered in {"result","meta":{"time","error","error_detail"},"response"}.
 * At most {@link #MAX_ANSWERS} elements are answered per batch; the client sends the rest again.
 * Run: java -cp target/classes com.briroto.server.SyncServer [port] (0 or none: a free one), then
 * start the client with -Dbriroto.serverUrl=http://127.0.0.1:PORT/
 */
public final class SyncServer
{
    /** Sub-requests answered per batch. */
    public static final int MAX_ANSWERS = 10;

    private final HttpServer http;
    private final Map<String, String[]> accounts = new HashMap<String, String[]>(); // name -> password, display name
    private final Map<String, String> tokens = new HashMap<String, String>();       // token -> name
    private final Map<String, Ticket> tickets = new LinkedHashMap<String, Ticket>();
    private final Map<String, Ticket> invites = new HashMap<String, Ticket>();      // code -> ticket
    private final Map<String, List<String>> groups = new HashMap<String, List<String>>(); // group -> ticket ids
    private final List<GJson> ticketRequests = new ArrayList<GJson>();
    private long lastId = 1000;

    /** A shared ticket: its fields as the owner posted them, its track and its invites. */
    private static final class Ticket
    {
        String id;
        String owner;
        long start;
        long end;
        long changed;
        final Map<String, GJson> fields = new LinkedHashMap<String, GJson>();     // "pid/name" -> value
        final List<long[]> track = new ArrayList<long[]>();                       // time, lat e6, lng e6
        final List<GJson> inviteList = new ArrayList<GJson>();
    }

    public SyncServer(int port) throws IOException
    {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException
    {
        SyncServer s = new SyncServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Sync stand-in server on http://127.0.0.1:" + s.getPort() + "/");
    }

    public int getPort()
    {
        return http.getAddress().getPort();
    }

    public void stop()
    {
        http.stop(0);
    }

    /** Adds an account with a password, as signing up elsewhere would. */
    public synchronized void addAccount(String name, String password)
    {
        accounts.put(name, new String[] { password, name });
    }

    /** Points of a ticket's track as [time, lat e6, lng e6] (for checking uploads). */
    public synchronized List<long[]> getTrack(String ticketId)
    {
        Ticket t = tickets.get(ticketId);
        return (null == t) ? new ArrayList<long[]>() : new ArrayList<long[]>(t.track);
    }

    private void handle(HttpExchange ex) throws IOException
    {
        String reply;
        int status = 200;
        try (InputStream in = ex.getRequestBody())
        {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (!ex.getRequestURI().getPath().equals("/v1/batch") || !"POST".equals(ex.getRequestMethod()))
            {
                status = 404;
                reply = "";
            }
            else
            {
                synchronized (this)
                {
                    reply = JsonUtil.serialize(batch(query.get("oauth_token"), JsonUtil.parse(body)));
                }
            }
        }
        catch (RuntimeException e)
        {
            status = 400;
            reply = "";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(bytes);
        }
    }

    private GJson batch(String token, GJson requests)
    {
        if ((null == requests) || !requests.isArray())
        {
            return failure("bad_request", "a JSON array of requests is expected");
        }
        String user = (null == token) ? null : tokens.get(token);
        int count = Math.min(requests.size(), MAX_ANSWERS);
        if (null == user)
        {
            // Without a valid token only log-in and sign-up are answered, and only with some key.
            for (int i = 0; i < count; ++i)
            {
                if ((null == token) || !requests.getObjectAt(i).getString("url").startsWith("account/"))
                {
                    return failure("oauth_token", "the access token is missing or has expired");
                }
            }
        }
        GJson answers = new JsonValue(1);
        for (int i = 0; i < count; ++i)
        {
            GJson request = requests.getObjectAt(i);
            GJson answer = new JsonValue(2);
            answer.putObject("body", run(user, request.getString("url"), request.getObject("body")));
            answers.addObject(answer);
        }
        GJson response = new JsonValue(2);
        response.putObject("responses", answers);
        return ok(response);
    }

    /** Runs one sub-request as the given user and returns its answer. */
    private GJson run(String user, String url, GJson body)
    {
        int q = url.indexOf('?');
        Map<String, String> query = query((q < 0) ? null : url.substring(q + 1));
        String[] path = ((q < 0) ? url : url.substring(0, q)).split("/");
        String head = path[0] + "/" + ((path.length > 1) ? path[1] : "");
        String action = (path.length > 2) ? path[2] : "";
        long now = System.currentTimeMillis();
        switch (head)
        {
        case "account/create":
        {
            String name = "anon" + (++lastId);
            String password = UUID.randomUUID().toString();
            accounts.put(name, new String[] { password, null });
            GJson r = new JsonValue(2);
            r.put("username", name);
            r.put("password", password);
            return ok(r);
        }
        case "account/login":
        {
            String[] account = (null == body) ? null : accounts.get(body.getString("username"));
            if ((null == account) || !account[0].equals(body.getString("password")))
            {
                return failure("login_failed", "unknown user name or wrong password");
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, body.getString("username"));
            GJson r = new JsonValue(2);
            r.put("access_token", token);
            r.put("expires_in", 24L * 60 * 60);
            return ok(r);
        }
        case "tickets/append_location":
        {
            String ids = query.get("ids");
            Ticket t = (null == ids) ? null : tickets.get(ids);
            if ((null != ids) && !owns(user, t))
            {
                return failure("ticket_invalid", "no such ticket of this user: " + ids);
            }
            long time = 0, lat = 0, lng = 0;
            int points = (null == body) ? 0 : body.size();
            for (int i = 0; i < points; ++i)
            {
                GJson p = body.getObjectAt(i);
                time += p.getLong(0);
                lat += p.getLong(1);
                lng += p.getLong(2);
                for (Ticket each : tickets.values())
                {
                    // Without ids the points go to every running ticket of the user.
                    if ((each == t) || ((null == t) && each.owner.equals(user) && running(each, now)))
                    {
                        each.track.add(new long[] { time, lat, lng });
                        each.changed = now;
                    }
                }
            }
            GJson r = new JsonValue(2);
            r.put("points", (long) points);
            return ok(r);
        }
        case "users/self":
            if ("create_request".equals(action))
            {
                // A request for the recipient to share a ticket back, kept for them.
                GJson r = new JsonValue(2);
                r.put("id", Long.toString(++lastId, 36));
                body.put("from", user);
                body.put("id", r.getString("id"));
                ticketRequests.add(body);
                return ok(r);
            }
            return ok(user(user));
        default:
            break;
        }
        if ("tickets".equals(path[0]) && (path.length > 1))
        {
            Ticket t = tickets.get(path[1]);
            if ("append_data".equals(action))
            {
                if (null == t)
                {
                    // The first post of a ticket creates it under its owner.
                    t = new Ticket();
                    t.id = path[1];
                    t.owner = user;
                    tickets.put(t.id, t);
                }
                else if (!owns(user, t))
                {
                    return failure("ticket_invalid", "the ticket belongs to another user");
                }
                for (int i = 0; (null != body) && (i < body.size()); ++i)
                {
                    GJson entry = body.getObjectAt(i);
                    String name = entry.getString("n");
                    t.fields.put(entry.getLong("pid") + "/" + name, entry.getObject("v"));
                    if (0 == entry.getLong("pid") && ("start_time".equals(name) || "end_time".equals(name)))
                    {
                        long v = entry.getObject("v").getLong();
                        t.start = "start_time".equals(name) ? v : t.start;
                        t.end = "end_time".equals(name) ? v : t.end;
                    }
                    else if (0 == entry.getLong("pid") && "group".equals(name))
                    {
                        groups.computeIfAbsent(entry.getObject("v").getString(), k -> new ArrayList<String>()).add(t.id);
                    }
                }
                t.changed = now;
                return ok(new JsonValue(2));
            }
            if ("create_invite".equals(action))
            {
                if (!owns(user, t))
                {
                    return failure("ticket_invalid", "no such ticket of this user: " + path[1]);
                }
                String code = Long.toString(++lastId, 36);
                GJson invite = new JsonValue(2);
                invite.put("code", code);
                invite.putObject("type", body.getObject("type"));
                invite.put("address", body.getString("address"));
                invite.put("name", body.getString("name"));
                t.inviteList.add(invite);
                t.changed = now;
                invites.put(code, t);
                GJson r = new JsonValue(2);
                r.put("code", code);
                r.put("url", "http://127.0.0.1:" + getPort() + "/" + code);
                return ok(r);
            }
            if (null == t)
            {
                return failure("ticket_invalid", "no such ticket: " + path[1]);
            }
            return ok(ticket(t, 0));
        }
        if ("invites".equals(path[0]) && (path.length > 1))
        {
            Ticket t = invites.get(path[1]);
            if (null == t)
            {
                return failure("invite_invalid", "no such invite: " + path[1]);
            }
            if ("delete".equals(action))
            {
                if (!owns(user, t))
                {
                    return failure("invite_invalid", "the invite belongs to another user");
                }
                invites.remove(path[1]);
                t.inviteList.removeIf(i -> path[1].equals(i.getString("code")));
                t.changed = now;
                return ok(new JsonValue(2));
            }
            long since = query.containsKey("since") ? Long.parseLong(query.get("since")) : 0L;
            GJson r = new JsonValue(2);
            r.putObject("user", user(t.owner));
            r.putObject("ticket", ticket(t, since));
            return ok(r);
        }
        if ("groups".equals(path[0]) && (path.length > 1) && groups.containsKey(path[1]))
        {
            GJson r = new JsonValue(2);
            r.put("id", path[1]);
            GJson members = new JsonValue(1);
            for (String id : groups.get(path[1]))
            {
                members.addObject(ticket(tickets.get(id), 0));
            }
            r.putObject("members", members);
            return ok(r);
        }
        if ("users".equals(path[0]) && (path.length > 1) && accounts.containsKey(path[1]))
        {
            GJson r = user(path[1]);
            if ("tickets".equals(action))
            {
                GJson list = new JsonValue(1);
                for (Ticket t : tickets.values())
                {
                    if (t.owner.equals(path[1]) && running(t, now))
                    {
                        list.addObject(ticket(t, 0));
                    }
                }
                r.putObject("tickets", list);
            }
            return ok(r);
        }
        return failure("not_found", "no such resource: " + url);
    }

    /** A ticket with no end time posted yet counts as running. */
    private static boolean running(Ticket t, long now)
    {
        return (0 == t.end) || (t.end >= now);
    }

    private boolean owns(String user, Ticket t)
    {
        return (null != t) && t.owner.equals(user);
    }

    private GJson user(String name)
    {
        GJson u = new JsonValue(2);
        u.put("id", name);
        String display = accounts.get(name)[1];
        if (null != display)
        {
            u.put("name", display);
        }
        return u;
    }

    /** A ticket as the followers see it: the fields and points changed after since. */
    private GJson ticket(Ticket t, long since)
    {
        GJson r = new JsonValue(2);
        r.put("id", t.id);
        r.put("owner", t.owner);
        r.put("start_time", t.start);
        r.put("end_time", t.end);
        r.put("last_refresh", System.currentTimeMillis());
        GJson data = new JsonValue(1);
        for (Map.Entry<String, GJson> field : t.fields.entrySet())
        {
            GJson entry = new JsonValue(2);
            int slash = field.getKey().indexOf('/');
            entry.put("pid", Long.parseLong(field.getKey().substring(0, slash)));
            entry.put("n", field.getKey().substring(slash + 1));
            entry.putObject("v", field.getValue());
            data.addObject(entry);
        }
        r.putObject("data", data);
        GJson track = new JsonValue(1);
        for (long[] p : t.track)
        {
            if (p[0] > since)
            {
                GJson point = new JsonValue(1);
                point.pushLong(p[0]);
                point.pushLong(p[1]);
                point.pushLong(p[2]);
                track.addObject(point);
            }
        }
        r.putObject("locations", track);
        GJson list = new JsonValue(1);
        for (GJson invite : t.inviteList)
        {
            list.addObject(invite);
        }
        r.putObject("invites", list);
        return r;
    }

    private static GJson ok(GJson response)
    {
        GJson r = envelope("ok");
        r.putObject("response", response);
        return r;
    }

    private static GJson failure(String error, String detail)
    {
        GJson r = envelope("failure");
        r.getObject("meta").put("error", error);
        r.getObject("meta").put("error_detail", detail);
        return r;
    }

    private static GJson envelope(String result)
    {
        GJson r = new JsonValue(2);
        r.put("result", result);
        GJson meta = new JsonValue(2);
        meta.put("time", System.currentTimeMillis());
        r.putObject("meta", meta);
        return r;
    }

    private static Map<String, String> query(String raw)
    {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : (null == raw) ? new String[0] : raw.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
