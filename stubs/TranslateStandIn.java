/*
 * Stand-in for the web translation page and the search suggestion service that SRT Translator
 * calls. It is not the real service: it translates word by word from a small glossary kept here
 * (en->de, en->el, el->en) and corrects a word that is one edit away from a glossary word.
 * It listens on 127.0.0.1 as a plain HTTP proxy, so the program reaches it through Options:
 * Use Proxy checked, Socks Proxy unchecked, Host 127.0.0.1, Port as given here.
 *
 * Start: java stubs/TranslateStandIn.java [port]   (default 9050; 0 takes any free port)
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TranslateStandIn {

    /* Glossaries by language pair, as word=translation; "_" stands for a space */
    static final Map<String, Map<String, String>> GLOSSARY = new HashMap<>();

    static {
        glossary("en|de", "hello=hallo world=welt good=gut morning=morgen night=nacht day=tag "
                + "yes=ja no=nein thank=danke you=du i=ich we=wir he=er she=sie it=es is=ist "
                + "are=sind am=bin the=die a=ein and=und my=mein name=name friend=freund "
                + "house=haus come=komm go=geh here=hier there=dort where=wo what=was love=liebe "
                + "time=zeit now=jetzt wait=warte water=wasser not=nicht very=sehr in=in on=auf "
                + "of=von to=zu be=sein do=tun me=mich at=bei");
        glossary("en|el", "hello=γεια world=κόσμος good=καλή morning=μέρα night=νύχτα day=μέρα "
                + "yes=ναι no=όχι thank=ευχαριστώ you=εσύ i=εγώ we=εμείς he=αυτός she=αυτή "
                + "is=είναι are=είστε the=ο and=και my=μου name=όνομα friend=φίλος house=σπίτι "
                + "come=έλα go=πήγαινε here=εδώ there=εκεί where=πού what=τι love=αγάπη "
                + "time=χρόνος now=τώρα wait=περίμενε water=νερό not=δεν very=πολύ");
        glossary("el|en", "γεια=hello κόσμος=world καλή=good καλημέρα=good_morning νύχτα=night "
                + "μέρα=day ναι=yes όχι=no ευχαριστώ=thank_you εσύ=you εγώ=I εμείς=we αυτός=he "
                + "αυτή=she είναι=is και=and μου=my όνομα=name φίλος=friend σπίτι=house έλα=come "
                + "εδώ=here εκεί=there πού=where τι=what αγάπη=love χρόνος=time τώρα=now "
                + "περίμενε=wait νερό=water δεν=not πολύ=very ο=the η=the το=the");
    }

    static void glossary(String pair, String words) {
        Map<String, String> map = new HashMap<>();
        for (String entry : words.split(" ")) {
            String[] kv = entry.split("=");
            map.put(kv[0], kv[1].replace('_', ' '));
        }
        GLOSSARY.put(pair, map);
    }

    static final Pattern WORD = Pattern.compile("\\p{L}+");
    static final Pattern TARGET = Pattern.compile("^https?://([^/?]*)(.*)$");

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 9050,
                50, InetAddress.getLoopbackAddress());
        System.out.println("TranslateStandIn listening on 127.0.0.1:" + server.getLocalPort());
        System.out.flush();
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> handle(socket)).start();
        }
    }

    /* One request a connection: proxy-form request line, headers, Content-Length body */
    static void handle(Socket socket) {
        // One request is read on each connection and the reply always says Connection: close,
        // whereas HTTP/1.1 keeps a connection open for further requests by default.
        try (socket) {
            InputStream in = socket.getInputStream();
            String[] request = readLine(in).split(" ");
            int length = 0;
            for (String header; !(header = readLine(in)).isEmpty(); ) {
                if (header.toLowerCase(Locale.ROOT).startsWith("content-length:"))
                    length = Integer.parseInt(header.substring(15).trim());
            }
            String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
            Matcher target = TARGET.matcher(request.length > 1 ? request[1] : "");
            String host = target.matches() ? target.group(1) : "";
            String path = target.matches() ? target.group(2) : "";
            String query = path.contains("?") ? path.substring(path.indexOf('?') + 1) : "";
            path = path.contains("?") ? path.substring(0, path.indexOf('?')) : path;

            if (request[0].equals("POST") && host.equals("translate.google.com")
                    && (path.isEmpty() || path.equals("/"))) {
                Map<String, String> form = form(body);
                String[] pair = form.getOrDefault("langpair", "|").split("\\|", 2);
                String text = form.getOrDefault("text", "");
                String corrected = correct(text, pair[0]);
                respond(socket, 200, "text/html", "<html><head><title>Translate</title></head><body>"
                        + "<div id=\"spelling-correction\">"
                        + (corrected.equals(text) ? "" : "Did you mean: <b>" + escape(corrected) + "</b>")
                        + "</div><span id=\"result_box\">"
                        + escape(translate(text, pair[0] + "|" + pair[1])).replace("\n", "<br>")
                        + "</span></body></html>\n");
            } else if (request[0].equals("GET") && host.equals("www.google.com")
                    && path.equals("/search")) {
                Map<String, String> form = form(query);
                // A search query is one line: its whitespace runs count as single spaces
                String text = form.getOrDefault("q", "").trim().replaceAll("\\s+", " ");
                String corrected = correct(text, form.getOrDefault("hl", ""));
                respond(socket, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<GSP>"
                        + (corrected.equals(text) ? ""
                                : "<Spelling><Suggestion>" + escape(corrected) + "</Suggestion></Spelling>")
                        + "</GSP>\n");
            } else {
                respond(socket, 404, "text/plain", "Not found\n");
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("TranslateStandIn: " + e);
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1 && b != '\n'; ) {
            if (b != '\r')
                line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> form = new HashMap<>();
        for (String field : encoded.split("&")) {
            int eq = field.indexOf('=');
            if (eq > 0)
                form.put(field.substring(0, eq),
                        URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    static void respond(Socket socket, int status, String type, String content) throws IOException {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found")
                + "\r\nContent-Type: " + type + "; charset=UTF-8\r\nContent-Length: " + data.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.flush();
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /* Each word goes through the glossary of the pair; an unknown word stays as it is */
    static String translate(String text, String pair) {
        Map<String, String> words = GLOSSARY.getOrDefault(pair, Map.of());
        return replaceWords(text, word -> words.get(word));
    }

    /* A word outside the source language's glossaries but one edit from one of them is replaced */
    static String correct(String text, String lang) {
        TreeSet<String> known = new TreeSet<>();
        GLOSSARY.forEach((pair, words) -> {
            if (pair.startsWith(lang + "|"))
                known.addAll(words.keySet());
        });
        return replaceWords(text, word -> known.contains(word) ? null
                : known.stream().filter(k -> oneEdit(word, k)).findFirst().orElse(null));
    }

    static String replaceWords(String text, java.util.function.Function<String, String> lookup) {
        Matcher m = WORD.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String word = m.group();
            String found = lookup.apply(word.toLowerCase(Locale.ROOT));
            if (found != null && Character.isUpperCase(word.charAt(0)))
                found = Character.toUpperCase(found.charAt(0)) + found.substring(1);
            m.appendReplacement(out, Matcher.quoteReplacement(found == null ? word : found));
        }
        return m.appendTail(out).toString();
    }

    /* A letter inserted, deleted, replaced, or two neighbours swapped */
    static boolean oneEdit(String a, String b) {
        if (a.equals(b) || Math.abs(a.length() - b.length()) > 1)
            return false;
        int i = 0;
        while (i < a.length() && i < b.length() && a.charAt(i) == b.charAt(i))
            i++;
        if (a.length() > b.length())
            return a.substring(i + 1).equals(b.substring(i));
        if (a.length() < b.length())
            return a.substring(i).equals(b.substring(i + 1));
        return a.substring(i + 1).equals(b.substring(i + 1))
                || (i + 1 < a.length() && a.charAt(i) == b.charAt(i + 1)
                        && a.charAt(i + 1) == b.charAt(i) && a.substring(i + 2).equals(b.substring(i + 2)));
    }
}
