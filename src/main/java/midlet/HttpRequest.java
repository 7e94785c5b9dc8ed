package midlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Prosty klient HTTP/1.1 działający na gnieździe, z obsługą odpowiedzi
 * {@code Transfer-Encoding: chunked}.
 */
public final class HttpRequest implements Transport {
	/** Adres serwera. */
	private String address;
	/** Ścieżka na serwerze. */
	private String path = "/";
	/** Metoda HTTP żądania. */
	private String method;
	/** Opis statusu odpowiedzi. */
	private String statusText;
	/** Wektor nagłówków żądania. */
	private Vector requestHeaders = new Vector();
	/** Słownik nagłówków odpowiedzi. */
	private Hashtable responseHeaders = new Hashtable();
	/** Bufor linii odpowiedzi. */
	private ByteArrayOutputStream lineBuffer;
	/** Bufor danych odpowiedzi chunked. */
	private ByteArrayOutputStream chunkBuffer;
	/** Transport do serwera. */
	private SocketWorker socket;
	/** Obiekt odbierający wynik. */
	private ResultListener handler;
	/** Obecny stan parsowania odpowiedzi HTTP. */
	private int parseState;
	/**
	 * Obecny stan parsowania odpowiedzi w trybie {@code Transfer-Encoding: chunked}.
	 */
	private int chunkState;
	/** Liczba bajtów oczekiwanych w kolejnym odczycie. */
	private int remaining = 1;
	/** Długość zawartości wiadomości HTTP. */
	private int contentLength = 1;
	/** Kod statusu wiadomości. */
	private int statusCode;
	/** Czy odpowiedź jest dekodowana jako chunked. */
	private boolean chunked;
	/** Zawartość wysyłanego żądania HTTP, jeśli występuje. */
	private byte[] body;

	/** Tworzy żądanie do podanego serwera. */
	public HttpRequest(String address, ResultListener handler) {
		this.address = address;
		this.handler = handler;
	}

	/** Ustawia metodę i ścieżkę żądania. */
	public void setRequest(String method, String path) {
		this.method = method;
		if (path != null) {
			this.path = path;
		}
	}

	/** Otwiera połączenie z serwerem na porcie 80. */
	public void connect() {
		// Port 80, unless the address names its own port as "host:port".
		socket = new SocketWorker(this);
		socket.setPort(80);
		socket.connect(address);
	}

	/** Dodaje nagłówek żądania HTTP. */
	public void addHeader(String name, String value) {
		// The colon is stored with the name. onOpened adds the space, giving "Name: value".
		requestHeaders.addElement(new StringPair(name + ":", value));
	}

	/** Obsługuje zamknięcie połączenia i przekazuje wynik. */
	public void onClosed() {
		handler.onResult(this);
		// For responses without chunking the body lives in lineBuffer, so the handler must read it
		// inside onResult, before this reset.
		lineBuffer.reset();
	}

	/** Wskazuje stan obsługi żądania. */
	public int getReadLength() {
		// The socket reads this many bytes for the next packet. In practice that is 1 while
		// parsing lines, the chunk size for chunk data, and 0 when the body is done.
		return remaining;
	}

	/**
	 * Parsuje dane wiadomości HTTP, w tym odpowiedzi w trybie chunked.
	 * 
	 * @param packet
	 *          kolejna porcja danych wiadomości.
	 */
	public void onData(byte[] packet) {
		// parseState is 0 for the status line, 1 for headers and 2 for the body.
		if (parseState == 2) {
			if (!chunked) {
				// contentLength starts at 1. When Content-Length was received, the whole body
				// arrives as one packet and remaining drops to 0. Otherwise bytes keep arriving
				// one at a time until the connection closes.
				if (contentLength != 1) {
					remaining = 0;
				}
			} else {
				switch (chunkState) {
				/* Długość kawałka zapisana szesnastkowo */
					case 0:
						if (packet[0] == '\r') {
							return;
						} else if (packet[0] == '\n') {
							chunkState = 2;
							// The collected hex digits give the next chunk size, so "1a" requests
							// a 26-byte packet.
							remaining = Integer.parseInt(lineBuffer.toString(), 16);
							/* Kawałek o długości 0 kończy treść */
							if (remaining == 0) {
								chunkState = 4;
								remaining = 0;
							}
							lineBuffer.reset();
							return;
						} else if (packet[0] == ';') {
							chunkState = 1;
							return;
						}
						// Hex digits fall through to the write below and collect in lineBuffer.
						break;
					/* Rozszerzenia po średniku są pomijane */
					case 1:
						if (packet[0] == '\r') {
							return;
						} else if (packet[0] == '\n') {
							chunkState = 2;
							remaining = Integer.parseInt(lineBuffer.toString(), 16);
							if (remaining == 0) {
								chunkState = 4;
								remaining = 0;
							}
							lineBuffer.reset();
						}
						return;
					/* Dane kawałka */
					case 2:
						// The whole chunk arrives as one packet. Afterwards single bytes are read
						// again until the line end that follows the data.
						chunkState = 3;
						remaining = 1;
						try {
							chunkBuffer.write(packet);
						} catch (IOException e) {
						}
						return;
					/* Oczekiwanie na koniec wiersza po danych kawałka */
					case 3:
						if (packet[0] == '\n') {
							chunkState = 0;
						}
						return;
					/* Koniec treści */
					case 4:
						return;
				}
			}
			try {
				lineBuffer.write(packet);
			} catch (IOException e) {
			}
			return;
		}
		// '\r' is dropped, and lines are handled at '\n'.
		if (packet[0] == '\r') {
			return;
			/* koniec wiersza - parsowanie linii z bufora */
		} else if (packet[0] == '\n') {
			switch (parseState) {
			/* Linia statusu */
				case 0:
					String line = StringCodec.readStringWithCharset(
							lineBuffer.toByteArray(), 0, 0, null);
					// For "HTTP/1.1 200 OK", charPos is 9 and space is 12, giving code 200 and
					// text "OK".
					int charPos = line.indexOf(' ') + 1;
					int space = line.indexOf(' ', charPos);
					try {
						statusCode = Integer.parseInt(line.substring(charPos, space));
					} catch (NumberFormatException nfe) {
					}
					statusText = line.substring(space + 1);
					parseState = 1;
					break;
				/* Nagłówki */
				case 1:
					/* Pusta linia kończy nagłówki */
					if (lineBuffer.size() == 0) {
						parseState = 2;
						// Keys are stored in lower case, so the lookup uses a lower-case name.
						String te = (String) responseHeaders.get("Transfer-Encoding"
								.toLowerCase());
						if ((te != null) && te.toLowerCase().equals("chunked")) {
							chunked = true;
							remaining = 1;
							if (chunkBuffer == null) {
								chunkBuffer = new ByteArrayOutputStream();
							} else {
								chunkBuffer.reset();
							}
							return;
						} else {
							chunked = false;
							remaining = contentLength;
							return;
						}
					}
					line = StringCodec.readStringWithCharset(lineBuffer.toByteArray(),
							0, 0, null);
					space = line.indexOf(' ');
					// This expects "Name: value" with one space right after the colon. For
					// "Content-Length: 42" the key is "content-length" and the value is "42".
					String key = line.substring(0, space - 1).toLowerCase();
					String value = line.substring(space + 1);
					responseHeaders.put(key, value);
					if (key.equalsIgnoreCase("content-length")) {
						contentLength = Integer.parseInt(value);
					}
					break;
				default:
					return;
			}
			lineBuffer.reset();
			return;
		}
		try {
			lineBuffer.write(packet);
		} catch (IOException e) {
		}
	}

	public void onOpened(boolean success) {
		if (!success) {
			// On a failed connect the handler gets onClose, not onResult.
			handler.onClose();
		} else {
			/* Buduje żądanie HTTP i wysyła je przez gniazdo */
			StringBuffer sb = new StringBuffer();
			sb.append(method);
			sb.append(' ');
			sb.append(path);
			sb.append(' ');
			sb.append('H');
			sb.append('T');
			sb.append('T');
			sb.append('P');
			sb.append('/');
			sb.append('1');
			sb.append('.');
			sb.append('1');
			sb.append('\r');
			sb.append('\n');
			/* Dodaj nagłówki */
			for (int i = 0; i < requestHeaders.size(); i++) {
				StringPair pair = (StringPair) requestHeaders.elementAt(i);
				sb.append(pair.first);
				sb.append(' ');
				sb.append(pair.second);
				sb.append('\r');
				sb.append('\n');
			}
			/* Pusta linia kończy nagłówki */
			sb.append('\r');
			sb.append('\n');
			byte[] buffer;
			if (body == null) {
				// The buffer is sized at one byte per character of the header text. The body is
				// copied right after that length.
				buffer = new byte[sb.length()];
				StringCodec.writeStringWithCharset(buffer, 0, sb.toString(), "Windows-1250");
			} else {
				/* Dołącza treść żądania */
				buffer = new byte[sb.length() + body.length];
				StringCodec.writeStringWithCharset(buffer, 0, sb.toString(), "Windows-1250");
				System.arraycopy(body, 0, buffer, sb.length(), body.length);
			}
			// The buffers and the parse state are cleared before sending so that a reused request
			// neither returns an earlier body nor reads its new status line as body data.
			parseState = 0;
			chunkState = 0;
			remaining = 1;
			contentLength = 1;
			responseHeaders.clear();
			if (lineBuffer == null) {
				lineBuffer = new ByteArrayOutputStream();
			} else {
				lineBuffer.reset();
			}
			if (chunkBuffer != null) {
				chunkBuffer.reset();
			}
			socket.send(buffer);
		}
	}

	public void onConnect() {
	}

	/** Pobiera ciało odpowiedzi HTTP. */
	public byte[] getResponseBody() {
		if (chunked) {
			return chunkBuffer.toByteArray();
		} else {
			if (lineBuffer == null) {
				return null;
			} else {
				return lineBuffer.toByteArray();
			}
		}
	}

	/** Pobiera kod statusu odpowiedzi. */
	public int getStatusCode() {
		return statusCode;
	}

	/** Pobiera opis statusu odpowiedzi. */
	public String getStatusText() {
		return statusText;
	}

	/** Ustawia zawartość żądania. */
	public void setBody(byte[] dataBuffer) {
		body = dataBuffer;
	}
}
