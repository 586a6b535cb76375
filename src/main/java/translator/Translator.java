/*
 * Translates SRT subtitle text on a background thread, block by block, and writes the result into
 * a Swing text area. run() splits the text at blank lines and keeps each block's index and timing
 * header. It then cleans the subtitle text and, depending on spellType, either asks an HtmlUnit
 * browser session for a spelling fix or a full translation, or asks a search query for a
 * suggestion. When no translation came back yet, it posts the text to the translate form with
 * HttpURLConnection and reads the result_box element with Jsoup. The text is then re-punctuated
 * and re-wrapped into short lines, and written back after its header. Proxy settings come from the
 * package's Preferences node, and the controls passed to the first constructor stay disabled until
 * run() ends or shutdown() is called.
 */
package translator;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.BrowserVersionFeatures;
import com.gargoylesoftware.htmlunit.CookieManager;
import com.gargoylesoftware.htmlunit.HttpMethod;
import com.gargoylesoftware.htmlunit.NicelyResynchronizingAjaxController;
import com.gargoylesoftware.htmlunit.ProxyConfig;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.html.HtmlDivision;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.html.HtmlSpan;
import io.github.geniot.jortho.SpellChecker;

import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

/**
 * One translation job; as a Thread it can be started only once, so each job needs a new instance.
 */
public class Translator extends Thread {

	private String originalText;
	private String fromLang;
	private String toLang;
	/**
	 * "1" selects the HtmlUnit request path in run(); any other value takes the suggestion query
	 * and then the plain form post.
	 */
	private String spellType;
	private JTextArea textArea;
	private JProgressBar progressBar;
	private JButton translateButton;
	private JCheckBoxMenuItem checkBoxMenu;
	private TrayIcon trayIcon;
	private JFrame mView;

	/**
	 * Wall-clock millis used only to show the elapsed time in the frame title after each block.
	 */
	private long startTime;
	private long endTime;
	private long elapsedTime;
	/**
	 * Becomes true once the HtmlUnit path has read a translation with no spelling suggestion,
	 * which lets run() skip the second form post for that block.
	 */
	private boolean bResult;

	private SimpleDateFormat dateFormat;
	// Preferences class - read or write application preferences
	Preferences prefs = Preferences.userNodeForPackage(getClass());

	/**
	 * Stores the job and the UI references. Carriage returns are removed so that a CRLF file
	 * splits into blocks at "\n\n" just like an LF file.
	 */
	public Translator(String originalText, String fromLang, String toLang,
			JTextArea textArea, JProgressBar progressBar,
			JButton translateButton, JCheckBoxMenuItem checkBoxMenu,
			String spellType, TrayIcon trayIcon, JFrame mView) {
		// Ok, here is the text to translate
		this.originalText = originalText.replaceAll("\r", "");
		// These are the languages of the text
		this.fromLang = fromLang;
		this.toLang = toLang;
		this.textArea = textArea;
		this.progressBar = progressBar;
		this.translateButton = translateButton;
		this.checkBoxMenu = checkBoxMenu;
		this.spellType = spellType;
		this.trayIcon = trayIcon;
		this.mView = mView;
	}

	/**
	 * Sets only the text, the languages and the spell type; the text keeps its carriage returns
	 * and every UI field stays null.
	 */
	public Translator(String originalText, String fromLang, String toLang,
			String spellType) {
		// Ok, here is the text to translate
		this.originalText = originalText;
		// These are the languages of the text
		this.fromLang = fromLang;
		this.toLang = toLang;
		this.spellType = spellType;
	}

	@Override
	public void run() {
		bResult = false;
		startTime = System.currentTimeMillis();
		dateFormat = new SimpleDateFormat("HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		translateButton.setEnabled(false);
		checkBoxMenu.setEnabled(false);
		// Each SRT entry is one block between blank lines: an index line, a timing line and one or
		// more lines of text.
		String[] txtSplit = originalText.split("\n\n");
		Proxy prxProxy = null;
		// A proxy is used only when useProxy is "1", so the default "2" means a direct connection;
		// socksProxy "1" (the default) picks SOCKS, and any other value picks HTTP.
		if (prefs.get("useProxy", "2").equals("1")) {
			SocketAddress addr = new InetSocketAddress(prefs.get("proxyHost",
					"127.0.0.1"), Integer.parseInt(prefs.get("proxyPort",
					"9050")));
			prxProxy = new Proxy(prefs.get("socksProxy", "1").equals("1") ? Proxy.Type.SOCKS
					: Proxy.Type.HTTP, addr);
		}
		for (int g = 0; g < txtSplit.length; g++) {
			WebClient webClient = null;
			try {
				// escaped newline and optional blanks used in the srt header pattern
				String nl = "\\\n", sp = "[ \\t]*";
				// DOTALL is on and find() searches anywhere in the block. For example,
				// "12\n00:01:02,500 --> 00:01:04,000\nHello" gives the header "12\n00:01:02,500
				// --> 00:01:04,000\n" and the text "Hello". Start hours may have one digit, but
				// end hours need two.
				Pattern pat = Pattern.compile(
				// srt index starts with a number followed by a newline
						"(?s)(\\d+)" + sp + nl
								// start timing : 00:00:00,000 --> end timing :
								// 00:00:00,000
								+ "(\\d{1,2}):(\\d\\d):(\\d\\d),(\\d\\d\\d)" + sp + "-->" + sp
								+ "(\\d\\d):(\\d\\d):(\\d\\d),(\\d\\d\\d)" + sp
								// timing complements, then a newLine
								+ "(X1:\\d.*?)??" + nl
								// subtitle text follows the match
								,
						Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE);

				Matcher mat = pat.matcher(txtSplit[g]);
				// With no match, start() throws IllegalStateException, and the catch below writes
				// the exception text in place of this block. Any text before the header is
				// dropped.
				mat.find();
				int iStart = mat.start();
				int iEnd = mat.end();
				String sCounterANDTimeStamp = txtSplit[g]
						.substring(iStart, iEnd);
				String sSubtitleTextOnly = txtSplit[g].substring(iEnd,
						txtSplit[g].length());

				// Custom browser version that reuses the Firefox 10 feature set
				String applicationName = "Netscape";
				String applicationVersion = "5.0 (Windows)";
				String userAgent = "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:21.0) Gecko/20130109 Firefox/21.0";

				int browserVersionNumeric = 16;
				BrowserVersion browser = new BrowserVersion(applicationName, applicationVersion, userAgent,
						browserVersionNumeric) {

					static final long serialVersionUID = 1710447645687634671L;

					@Override
					public boolean hasFeature(final BrowserVersionFeatures property) {
						return BrowserVersion.FIREFOX_10.hasFeature(property);
					}
				};

				// A new client is created for every block and its windows are closed after it.
				webClient = new WebClient(browser);
				if (prefs.get("useProxy", "2").equals("1")) {
					ProxyConfig prx = new ProxyConfig(prefs.get("proxyHost",
							"127.0.0.1"), Integer.parseInt(prefs.get(
							"proxyPort", "9050")), prefs.get("socksProxy", "1")
							.equals("1"));
					webClient.setProxyConfig(prx);
				}

				// Tags, asterisks, double quotes and backslashes are stripped before sending, so
				// "<i>Hi *there*</i>" becomes "Hi there".
				String txtorig = sSubtitleTextOnly.replaceAll("\\<.*?\\>", "")
						.replaceAll("\\*", "").replaceAll("\"", "")
						.replaceAll("\\\\", "");

				String ienc = "UTF-8", oenc = "UTF-8";
				String subtitle_trn = "";
				HttpURLConnection urlConnection = null;

				// Loads the translate page in HtmlUnit with scripts on and redirects off, so that
				// the page's own scripts can fill the correction and result elements.
				if (spellType.equals("1")) {
					webClient.setTimeout(60000);
					webClient.setJavaScriptEnabled(true);
					webClient.setCssEnabled(false);
					webClient.setRedirectEnabled(false);
					webClient.setThrowExceptionOnFailingStatusCode(false);
					webClient.setPrintContentOnFailingStatusCode(false);
					webClient.setThrowExceptionOnScriptError(false);
					webClient
							.setAjaxController(new NicelyResynchronizingAjaxController());

					WebRequest requestSettings = new WebRequest(new URL(
							"http://translate.google.com"), HttpMethod.POST);
					String body = "hl=en&ie=" + ienc + "&oe=" + oenc
							+ "&submit=Translate&langpair=" + fromLang.trim()
							+ "|" + toLang.trim() + "&text="
							+ URLEncoder.encode(txtorig, ienc);
					requestSettings.setRequestBody(body);

					CookieManager cm = new CookieManager();
					webClient.setCookieManager(cm);
					webClient.getCookieManager().setCookiesEnabled(true);

					HtmlPage page2 = webClient.getPage(requestSettings);

					final HtmlDivision div = page2
							.getHtmlElementById("spelling-correction");
					final HtmlSpan span_res = page2
							.getHtmlElementById("result_box");

					// Polls up to 20 times. It stops as soon as no background script job is
					// pending; otherwise it clears the correction div's style and waits 250 ms on
					// the page monitor before checking again.
					int p = 0;
					for (int i = 0; i < 20; i++) {
						p = webClient
								.waitForBackgroundJavaScriptStartingBefore(250);
						if (p == 0)
							break;

						synchronized (page2) {
							div.setAttribute("style", "");
							page2.wait(250);
						}
					}

					String span_txt = span_res.asXml();
					String div_txt = div.asXml();
					Document doc_in_orig = Jsoup.parseBodyFragment(div_txt);
					Element body_in_orig = doc_in_orig.body();
					String ht = body_in_orig.text();
					int ck = ht.indexOf("Did you mean: ");
					// A "Did you mean: " suggestion replaces the source text and leaves bResult
					// false, so the corrected text is translated by the form post below. Otherwise
					// the result_box text is already the translation.
					if (!(ht.equals("")) && ck > -1) {
						txtorig = ht.replaceFirst("Did you mean: ", "");
						bResult = false;
					} else {
						Document doc_res = Jsoup.parseBodyFragment(span_txt);
						Element body_res = doc_res.body();

						txtorig = body_res.text();
						bResult = true;
					}
				} else {
					// For any source language except "el", the text is sent as a search query. The
					// last suggestion element in the XML reply becomes the source text; with none,
					// the text is unchanged. bResult stays false, so the form post always follows.
					if (!(fromLang.equals("el"))) {
						String xmlText = "";
						String queryXML = "http://www.google.com/search?q="
								+ URLEncoder.encode(txtorig, ienc) + "&hl="
								+ fromLang + "&output=xml&ie=" + ienc + "&oe=" + oenc
								+ "&client=google-csbe&cx=YOUR_CX_ID";
						URL urlXML = new URL(queryXML);
						URLConnection urlConnectionXML = prefs.get(
								"useProxy", "2").equals("1") ? urlXML
								.openConnection(prxProxy) : urlXML
								.openConnection();

						urlConnectionXML.setRequestProperty("Content-Type",
								"application/x-www-form-urlencoded");
						urlConnectionXML
								.setRequestProperty("User-Agent",
										"Mozilla/5.0 (Windows; U; Windows NT 6.0; en; rv:1.8.1.16) Gecko/20080702 Firefox/2.0.0.16");
						urlConnectionXML.setRequestProperty("Accept-Encoding",
								"gzip, x-gzip");

						urlConnectionXML.setUseCaches(false);
						urlConnectionXML.setDoInput(true);
						urlConnectionXML.setDoOutput(true);

						String contentEncodingXML = urlConnectionXML
								.getContentEncoding();
						InputStream inStreamXML = urlConnectionXML
								.getInputStream();
						if (contentEncodingXML != null
								&& contentEncodingXML.indexOf("gzip") != -1) {
							inStreamXML = new GZIPInputStream(inStreamXML);
						}
						BufferedReader rdXML = new BufferedReader(
								new InputStreamReader(inStreamXML, oenc));
						String lineXML = "", pageXML = "";
						// Lines are trimmed and joined with no separator before parsing, so words
						// split across lines of the reply run together.
						while ((lineXML = rdXML.readLine()) != null) {
							pageXML=pageXML+lineXML.trim();
						}
						rdXML.close();
						Document docXML = Jsoup.parse(pageXML, "",
								Parser.xmlParser());
						Elements body_out_XML = docXML.select("suggestion");
						for (Element suggestion : body_out_XML) {
							xmlText = suggestion.text();
							xmlText = xmlText.replaceAll("\\<.*?\\>", "");
							txtorig = xmlText;
						}
					}
				}

				String page_res = "";

				if (!bResult) {
					// Installs a process-wide default cookie handler that accepts all cookies, and
					// replaces it again for every block that reaches this point.
					java.net.CookieManager manager = new java.net.CookieManager();
					manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
					CookieHandler.setDefault(manager);

					// Parsing and then taking text() decodes entities and collapses whitespace in
					// the source before it is URL-encoded.
					Document doc_in = Jsoup.parseBodyFragment(txtorig);
					Element body_in = doc_in.body();
					String html_in = body_in.text();

					String body = "hl=en&ie=" + ienc + "&oe=" + oenc
							+ "&submit=Translate&langpair=" + fromLang.trim()
							+ "|" + toLang.trim() + "&text="
							+ URLEncoder.encode(html_in, ienc);

					URL url = new URL("http://translate.google.com");
					urlConnection = (HttpURLConnection) (prefs.get("useProxy",
							"2").equals("1") ? url.openConnection(prxProxy)
							: url.openConnection());

					urlConnection.setRequestMethod("POST");
					urlConnection.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
					urlConnection
							.setRequestProperty("User-Agent",
									"Mozilla/5.0 (Windows; U; Windows NT 6.0; en; rv:1.8.1.16) Gecko/20080702 Firefox/2.0.0.16");
					urlConnection.setRequestProperty("Accept-Encoding",
							"gzip, x-gzip");
					// The length counts characters. The URL-encoded text is ASCII, so this equals
					// the byte count as long as the language codes are ASCII too.
					urlConnection.setRequestProperty("Content-Length", ""
							+ body.length());

					// This setter is static and applies to every HttpURLConnection created
					// afterwards in the JVM, not only to this one.
					HttpURLConnection.setFollowRedirects(false);
					urlConnection.setUseCaches(false);
					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(true);

					OutputStreamWriter wr = new OutputStreamWriter(
							urlConnection.getOutputStream());
					wr.write(body);
					wr.flush();

					String contentEncoding = urlConnection.getContentEncoding();
					InputStream inStream = urlConnection.getInputStream();
					if (contentEncoding != null
							&& contentEncoding.indexOf("gzip") != -1) {
						inStream = new GZIPInputStream(inStream);
					}
					BufferedReader rd = new BufferedReader(
							new InputStreamReader(inStream, oenc));
					String line_org = "", page = "";
					while ((line_org = rd.readLine()) != null) {
						page = page + line_org.trim();
					}
					wr.close();
					rd.close();
					urlConnection.disconnect();

					Document doc = Jsoup.parse(page);
					// A reply without result_box makes getElementById return null, so text()
					// throws and the catch writes the exception for this block.
					Element page_ext = doc.getElementById("result_box");
					String page_dec = page_ext.text();
					// Closes gaps around tag and attribute characters; the reparse below then
					// turns any markup and entities left in the text into plain text.
					page_dec = page_dec.replaceAll("> <", "><");
					page_dec = page_dec.replaceAll(" ;", ";");
					page_dec = page_dec.replaceAll("</ ", "</");
					page_dec = page_dec.replaceAll(" =", "=");
					page_dec = page_dec.replaceAll("= ", "=");
					page_dec = page_dec.replaceAll("\\s+", " ");
					Document doc_out = Jsoup.parseBodyFragment(page_dec);
					Element body_out = doc_out.body();
					page_res = body_out.text();
				} else {
					page_res = txtorig;
				}

				page_res = new String(page_res.getBytes(oenc), oenc);
				// Removes whitespace before "?", "." and "," and collapses whitespace runs; the
				// "!" case runs after the collapse, so a single space is enough for it.
				page_res = page_res.replaceAll("\\s\\?", "\\?")
						.replaceAll("\\s\\.", "\\.")
						.replaceAll("\\s\\,", "\\,");
				page_res = page_res.replaceAll("\\s+", " ").replaceAll(
						"\\s\\!", "\\!");

				subtitle_trn = page_res;

				subtitle_trn = subtitle_trn.replaceAll("\uFEFF", "").replaceAll(
						"\uFFFE", "");

				// Breaks the text only at the first ". ", and only when that is past index 2 and
				// not at the very end; the space becomes the newline. For example, "Yes sir. Come
				// in" becomes "Yes sir.\nCome in". The same rule follows for "! " and "? ".
				if (subtitle_trn.indexOf(". ") > 2
						&& subtitle_trn.indexOf(". ") < subtitle_trn.length() - 2) {
					subtitle_trn = subtitle_trn.substring(0,
							subtitle_trn.indexOf(". ") + 1)
							+ "\n"
							+ subtitle_trn.substring(
									subtitle_trn.indexOf(". ") + 2,
									subtitle_trn.length());
				}
				if (subtitle_trn.indexOf("! ") > 2
						&& subtitle_trn.indexOf("! ") < subtitle_trn.length() - 2) {
					subtitle_trn = subtitle_trn.substring(0,
							subtitle_trn.indexOf("! ") + 1)
							+ "\n"
							+ subtitle_trn.substring(
									subtitle_trn.indexOf("! ") + 2,
									subtitle_trn.length());
				}
				if (subtitle_trn.indexOf("? ") > 2
						&& subtitle_trn.indexOf("? ") < subtitle_trn.length() - 2) {
					subtitle_trn = subtitle_trn.substring(0,
							subtitle_trn.indexOf("? ") + 1)
							+ "\n"
							+ subtitle_trn.substring(
									subtitle_trn.indexOf("? ") + 2,
									subtitle_trn.length());
				}
				// Repairs spaced ellipses that the breaks above may have cut. For example, "Wait.
				// . . now" was broken to "Wait.\n. . now", and this replacement turns it into
				// "Wait...\nnow".
				subtitle_trn = subtitle_trn.replaceAll("\\.\n\\. \\. ",
						"\\.\\.\\.\n");
				subtitle_trn = subtitle_trn.replaceAll("\\.\n\\. \\.",
						"\\.\\.\\.\n");
				subtitle_trn = subtitle_trn.replaceAll("\\. \\. \\. ",
						"\\.\\.\\.");
				subtitle_trn = subtitle_trn
						.replaceAll("\\. \\. \\.", "\\.\\.\\.");
				subtitle_trn = subtitle_trn.replaceAll("\"", "");
				subtitle_trn = subtitle_trn.replaceAll("\'", "");
				subtitle_trn = subtitle_trn.replaceAll("\\?\\?", "");
				subtitle_trn = subtitle_trn.replaceAll("\\?\\!", "\\?");
				String[] line_parse = subtitle_trn.split("\n");
				subtitle_trn = "";

				for (int ln = 0; ln < line_parse.length; ln++) {
					// A dialogue dash found after index 2 starts a new line, and the character
					// just before it is dropped. For example, "Go now. - Why?" has "- " at 8, so
					// it gives "Go now." and "- Why?".
					if (line_parse[ln].lastIndexOf("- ") > 2) {

						line_parse[ln] = line_parse[ln].substring(0,
								line_parse[ln].lastIndexOf("- ") - 1)+ "\n"
								+ line_parse[ln].substring(line_parse[ln]
										.lastIndexOf("- "), line_parse[ln]
										.length());
					}
					// A line over 38 characters is split at the first space in its third quarter,
					// and that space is removed; with no space there the line is kept whole. For
					// example, with a length of 40 the search covers indexes 20 to 29.
					if (line_parse[ln].length() > 38) {
						int splitAt = line_parse[ln].length() * 2 / 4
								+ line_parse[ln].substring(
										line_parse[ln].length() * 2 / 4,
										line_parse[ln].length() * 3 / 4)
										.indexOf(" ");
						if (splitAt >= line_parse[ln].length() * 2 / 4)
							line_parse[ln] = line_parse[ln].substring(0, splitAt)
									+ "\n"
									+ line_parse[ln].substring(splitAt + 1,
											line_parse[ln].length());
					}
					// Lines are rejoined with "\n" and no trailing newline; the entry's blank line
					// is added when it is written.
					if (ln == line_parse.length - 1) {
						subtitle_trn = subtitle_trn + line_parse[ln];
					} else {
						subtitle_trn = subtitle_trn + line_parse[ln] + "\n";
					}
				}

				// The first block, or its error below, replaces the text area contents and later
				// blocks append to it; each entry ends with a blank line.
				if (g == 0)
					textArea.setText(sCounterANDTimeStamp + subtitle_trn
							+ "\n\n");
				else
					textArea.append(sCounterANDTimeStamp + subtitle_trn
							+ "\n\n");

				// The progress bar counts finished blocks, including blocks whose result was an
				// exception message.
				textArea.setCaretPosition(textArea.getDocument().getLength());
				progressBar.setMaximum(txtSplit.length);
				progressBar.setValue(g + 1);
				progressBar.setStringPainted(true);

				// The duration is formatted as a UTC time of day, so 75000 ms shows as 00:01:15; a
				// run longer than 24 hours wraps back to 00.
				endTime = System.currentTimeMillis();
				elapsedTime = endTime - startTime;

				mView.setTitle("SRT Translator - elapsed time: "
						+ dateFormat.format(new Date(elapsedTime)));
			} catch (Exception ex) {
				// A failure writes only the exception text, with no header, and the loop goes on
				// with the next block.
				if (g == 0)
					textArea.setText(ex.toString() + "\n");
				else
					textArea.append(ex.toString() + "\n");
			} finally {
				// Each block's client is closed whether the block succeeded or failed.
				if (webClient != null)
					webClient.closeAllWindows();
			}
		}
		// Restores the controls after all blocks. Auto spell checking on the text area is switched
		// back on only if its menu item is selected.
		progressBar.setValue(0);
		progressBar.setStringPainted(false);
		translateButton.setEnabled(true);
		checkBoxMenu.setEnabled(true);
		if (checkBoxMenu.isSelected())
			SpellChecker.enableAutoSpell(textArea, true);
		// The tray message is shown only where a system tray is supported, and the icon passed to
		// the constructor is used for it.
		if (SystemTray.isSupported()) {
			trayIcon.displayMessage("The translation was completed", "at 100%",
					TrayIcon.MessageType.INFO);
		}
	}

	/**
	 * Stops this thread with Thread.stop() and then restores the same UI state as the end of
	 * run(), without the tray message.
	 */
	public void shutdown() {
		stop();
		progressBar.setValue(0);
		progressBar.setStringPainted(false);
		translateButton.setEnabled(true);
		checkBoxMenu.setEnabled(true);
		if (checkBoxMenu.isSelected())
			SpellChecker.enableAutoSpell(textArea, true);
	}
}
