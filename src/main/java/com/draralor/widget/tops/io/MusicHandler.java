/*
 * Downloads a music RSS feed and stores its items in the local database, while callers get the
 * rows already stored. getTopMusic reads the stored rows and decides whether a refresh is due. If
 * so, it starts a thread that runs a SAX parse with this object as content handler. During the
 * parse, startDocument empties the music_tops table, startElement opens a TopItem for each item
 * element, characters buffers text, and endElement copies that text into fields and inserts the
 * item when it closes. widgetDB must be set by getTopMusic before parsing, and the static
 * sAlreadyCalling flag is shared by all instances.
 */
package com.draralor.widget.tops.io;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ParseException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.draralor.widget.tops.model.TopItem;
import com.draralor.widget.tops.util.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MusicHandler extends DefaultHandler {
	/**
	 * Feed key passed both to getTops and insertTopItem, so rows written by the parser are the
	 * ones later read back.
	 */
	private static final int TARGET_FEED = 0;
	/**
	 * True from the moment a refresh is started until its thread reaches its end, and checked
	 * before starting another.
	 */
	private static boolean sAlreadyCalling = false;
	private DatabaseHelper widgetDB = null;

	/**
	 * Stays null until the first item element, so channel-level title and link text is never
	 * stored.
	 */
	private TopItem currentTopItem;
	private StringBuilder sbText;

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// Text outside items is not buffered until the first item opens.
		if (currentTopItem != null) {
			sbText.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String name, String qName)
			throws SAXException {
		// The buffer holds all text since the last end tag, and trim removes whitespace left
		// between elements.
		if (currentTopItem != null) {
			if (name.equals("title")) {
				currentTopItem.setTitle(sbText.toString().trim());
				Log.i("currentMusik", sbText.toString().trim());
			} else if (name.equals("link")) {
				currentTopItem.setLink(sbText.toString().trim());
				Log.i("currentMusik", sbText.toString().trim());
			} else if (name.equals("description")) {
				// Price runs from the first '$' up to but not including the last character, so
				// "Precio $12.00." gives "$12.00"; with no '$' the price is empty.
				currentTopItem.setPrice(sbText.indexOf("$") < 0 ? "" : sbText.toString()
						.substring(sbText.toString().indexOf("$"),
								sbText.toString().length() - 1).trim());
				// Poster URL starts 5 characters after "src=", skipping the opening quote, and
				// runs through the first "jpg"; src="a/b.jpg" gives a/b.jpg. Without both it is
				// empty.
				currentTopItem.setPosterUrl(sbText.indexOf("src=") < 0 || sbText.indexOf("jpg") < 0 ? "" : sbText.toString()
						.substring(
								sbText.toString().indexOf("src=") + 5,
								sbText.toString().indexOf("jpg") + 3)
						.trim());
			} else if (name.equals("category")) {
				currentTopItem.setCategory(sbText.toString().trim());
				Log.i("currentMusik", sbText.toString().trim());
			} else if (name.equals("pubDate")) {
				// The publication date text is stored through setPublisher.
				currentTopItem.setPublisher(sbText.toString().trim());
				Log.i("currentMusik", sbText.toString().trim());
			} else if (name.equals("item")) {
				// An item is inserted only when its closing tag arrives, after all its child
				// fields were filled.
				widgetDB.insertTopItem(currentTopItem, MusicHandler.TARGET_FEED);
				Log.i("currentMusik", currentTopItem.getTitle());
			}
			// Clearing here makes each element start from an empty buffer.
			sbText.setLength(0);
		}
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		sbText = new StringBuilder();
		// Old rows are deleted once the feed has been reached, so a failed download keeps them.
		widgetDB.deleteRecord("music_tops", null);
	}

	@Override
	public void startElement(String uri, String name, String qName,
			Attributes atts) throws SAXException {
		super.startElement(uri, name, qName, atts);
		if (name.equals("item")) {
			// Each item gets a fresh object, so the previous one, already inserted, is not
			// changed.
			currentTopItem = new TopItem();
		}
	}

	public List<TopItem> getTopMusic(Context ctx, int numberOfItems) {
		// First page, no forced refresh, not called from a widget.
		return getTopMusic(ctx, numberOfItems, 0, false, false);
	}

	public List<TopItem> getTopMusic(Context ctx, int numberOfItems,
			int offset, boolean forceUpdate, boolean isWidget) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		// The application context is passed to the singleton rather than the caller's context.
		widgetDB = DatabaseHelper.getInstance(ctx.getApplicationContext());
		List<TopItem> currentTopsList = widgetDB.getTops(TARGET_FEED,
				numberOfItems, offset);
		Log.i("Tam Array Musica", currentTopsList.size() + "");
		// Defaults to 0 when never updated, so the day check passes and the first online call
		// refreshes.
		long lastUpdate = preferences.getLong("lastMusicUpdate", 0);
		boolean isOnline = Server.isOnline(ctx);
		long lastTry = preferences.getLong("lastTry", 0);
		// Refresh only when none is running and the device is online, and either it is forced, no
		// rows are stored, the last update is over a day old, or a widget call finds no rows and
		// last tried over MILIS_IN_FIFTEEN ago.
		if (!sAlreadyCalling
				&& // no hay otra llamada
				(forceUpdate
						|| currentTopsList.size() == 0
						|| // no hay datos
						(lastUpdate + Constants.MILIS_IN_DAY < new Date()
								.getTime()) || (isWidget
						&& lastTry + Constants.MILIS_IN_FIFTEEN < new Date().getTime() && currentTopsList
						.size() == 0)) && isOnline) { // ha pasado mas de un dia
			// While fetching, the caller gets the stored list; the new rows arrive in the database
			// later. The flag is set before the thread starts, so a second call starts no other.
			sAlreadyCalling = true;
			final Thread musicThread = new Thread(new Runnable() {
				@Override
				public void run() {

					try {
						// Reset so feed text before the first item is ignored.
						currentTopItem = null;
						URL url = new URL("http://m.ideasmusik.com/rss/?ct=mx");
						Log.i("UrlMusik", String.valueOf(url));
						SAXParserFactory spf = SAXParserFactory.newInstance();
						// endElement and startElement match on the local name, which a parser
						// only reports when it processes namespaces.
						spf.setNamespaceAware(true);
						Log.i("parseaaFactory", "parseaaFactory");
						SAXParser sp = spf.newSAXParser();
						Log.i("parseaSAX", "parseaSAX");
						XMLReader xr = sp.getXMLReader();
						Log.i("parseaReader", "parseaReader");
						// external entities of the remote feed are never resolved
						xr.setEntityResolver(new EntityResolver() {
							@Override
							public InputSource resolveEntity(String publicId,
									String systemId) throws SAXException,
									IOException {
								// Every external entity resolves to empty input.
								return new InputSource(new StringReader(""));
							}
						});
						// Parse callbacks go to this object, which writes into widgetDB.
						xr.setContentHandler(MusicHandler.this);
						Log.i("Handler", "Handler");
						InputStream feed = url.openStream();
						// The stream is closed even when parsing throws.
						try {
							xr.parse(new InputSource(feed));
						} finally {
							feed.close();
						}
						Log.i("InputSource", "InputSource");
						// On success the timestamps are stored, postponing the next automatic
						// refresh by a day unless forced or the table is empty.
						SharedPreferences.Editor editor = preferences.edit();
						editor.putLong("lastMusicUpdate", new Date().getTime());
						editor.putBoolean("firstLoad", true);
						if (isWidget) {
							editor.putLong("lastTry", new Date().getTime());
						}
						editor.commit();
					} catch (ParseException e) {
						sAlreadyCalling = false;
						SharedPreferences.Editor editor = preferences.edit();
						editor.putLong("lastMusicUpdate", new Date().getTime());
						editor.putBoolean("firstLoad", true);
						if (isWidget) {
							editor.putLong("lastTry", new Date().getTime());
						}
						editor.commit();
					} catch (IOException e) {
						sAlreadyCalling = false;
					} catch (SAXException e) {
						SharedPreferences.Editor editor = preferences.edit();
						editor.putLong("lastMusicUpdate", new Date().getTime());
						editor.putBoolean("firstLoad", true);
						if (isWidget) {
							editor.putLong("lastTry", new Date().getTime());
						}
						editor.commit();
						sAlreadyCalling = false;
					} catch (ParserConfigurationException e) {
						sAlreadyCalling = false;
					} catch (NullPointerException e) {
						e.printStackTrace();
						sAlreadyCalling = false;
						SharedPreferences.Editor editor = preferences.edit();
						editor.putLong("lastMusicUpdate", new Date().getTime());
						editor.putBoolean("firstLoad", true);
						if (isWidget) {
							editor.putLong("lastTry", new Date().getTime());
						}
						editor.commit();
					}
					// Cleared on every path, including success, so the next qualifying call can
					// start a refresh.
					sAlreadyCalling = false;
				}
			});
			musicThread.start();
		}
		// This is the list read before the thread started, not the newly parsed rows.
		return currentTopsList;
	}
}
