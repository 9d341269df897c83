/*
 * Builds JSON request packets for one app-service endpoint, posts them over HTTP and turns the
 * replies into response model objects. Each public query creates a packet through SevenPacket with
 * a six-digit function code and adds its fields. Most queries then pass it to getResponse, which
 * wraps the reply text in a JSONObject for the model constructors; the rest call getReponseStr
 * directly and parse the text with Gson. The volatile running and canceled flags are shared
 * between a request in progress and isRunning and cancelOperation, which may be called from
 * another thread. getFormResponse posts form data to a URL given by the caller, and for https it
 * first installs a process-wide default SSLContext built from a bundled certificate.
 */
package veldedex.seven.common;

import android.util.Log;

import com.google.gson.Gson;

import app.core2.AppLog;

import veldedex.seven.R;
import veldedex.seven.common.json.JSONArray;
import veldedex.seven.common.json.JSONObject;
import veldedex.seven.common.model.BaseResponse;
import veldedex.seven.common.model.EcashResponse;
import veldedex.seven.common.model.GameResponse;
import veldedex.seven.common.model.HomeResponse;
import veldedex.seven.common.model.JackpotResponse;
import veldedex.seven.common.model.LikesResponse;
import veldedex.seven.common.model.LocationResponse;
import veldedex.seven.common.model.LoginResponse;
import veldedex.seven.common.model.PmaResponse;
import veldedex.seven.common.model.PreorderResponse;
import veldedex.seven.common.model.ProfileResponse;
import veldedex.seven.common.model.PromoteResponse;
import veldedex.seven.common.model.StoreDetailResponse;
import veldedex.seven.common.model.StoreResponse;
import veldedex.seven.common.model.VersionResponse;
import veldedex.seven.common.model.game.GameGiftResponse;
import veldedex.seven.common.model.game.GoodiesListResponse;
import veldedex.seven.common.model.weblogin.ActionMarkResponse;
import veldedex.seven.common.model.weblogin.OpLoginResponse;
import veldedex.seven.utils.GlobalApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class WebController {
	/**
	 * Passed to every SevenPacket this controller creates, so all of its packets carry the same
	 * source value.
	 */
	protected String source;
	/**
	 * Set only by getResponse, for the length of its call; volatile so that isRunning on another
	 * thread sees the change.
	 */
	protected volatile boolean running;
	/**
	 * Set by cancelOperation and checked once per line in both read loops. Only getResponse clears
	 * it, so a cancel stays in effect for calls that go straight to getReponseStr or
	 * getFormResponse until the next getResponse call.
	 */
	protected volatile boolean canceled;
	
	public WebController(String source) {
		this.source = source;
	}
	
	/**
	 * On a timeout the VersionResponse gets a JSONObject holding only timeout=true; on any other
	 * failure it gets null.
	 */
	public VersionResponse queryAppVersion(String version) {
		JSONObject request = createPacket("001002");
		request.put("software_version", version);
		return new VersionResponse(getResponse(request));
	}

	/**
	 * Builds its packet with SevenPacket directly, which gives the same result as createPacket.
	 * Returns null on a timeout, and also when getReponseStr returns null, because Gson.fromJson
	 * yields null for a null string.
	 */
	public OpLoginResponse queryOpLoginResponse(String mid) {
		JSONObject request;
		OpLoginResponse response = null;
		request = new SevenPacket(source, "003021").getRequest();
		request.put("mid", mid);
		try {
			String resultJson = getReponseStr(request.toString());
			Gson gson = new Gson();
			response =  gson.fromJson(resultJson, OpLoginResponse.class);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		}
		return response;
	}

	public ActionMarkResponse queryActionMarkResponse() {
		JSONObject request = createPacket("003020");
		ActionMarkResponse response = null;
		try {
			String resultJson = getReponseStr(request.toString());
			Gson gson = new Gson();
			response =  gson.fromJson(resultJson, ActionMarkResponse.class);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		}
		return response;
	}
	
	private JSONObject createPacket(String functionId) {
		return new SevenPacket(source, functionId).getRequest();
	}
	
	/**
	 * Runs one round trip and sorts the outcome into three cases: parsed JSON, a timeout marker,
	 * or null for every other failure.
	 */
	protected JSONObject getResponse(JSONObject request) {
		running = true;
		canceled = false;
		try {
			// A null or malformed reply from getReponseStr fails here and lands in the general
			// catch below, so the method returns null.
			return new JSONObject(getReponseStr(request.toString()));
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			// Callers tell a timeout apart from other failures by this timeout key, because the
			// other failures give null.
			JSONObject object = new JSONObject();
			object.put("timeout",true);
			return object;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including both returns, so running never stays true after a
			// failed call.
			running = false;
		}
		return null;
	}

	/**
	 * Posts the request body and returns the whole reply as one string. It returns null on a
	 * non-200 code, on a cancel, or on any exception other than a timeout.
	 */
	protected String getReponseStr(String request) throws SocketTimeoutException {
		StringBuilder out;
		String response = null;
		HttpURLConnection httpCon = null;
		BufferedWriter writer;
		URL url;
		try {
			// Every call posts to this one fixed endpoint. Non-200 responses and any exception
			// other than a timeout come back as null; a timeout is thrown to the caller.
			url = new URL("https://m.service.example/app/appservice/");
			httpCon = (HttpURLConnection) url.openConnection();
			httpCon.setRequestMethod("POST");
			httpCon.setDoOutput(true);
			// Calling getOutputStream already opens the connection, so the later connect() has no
			// further effect. The writer must be closed before the response code is read, so that
			// the whole body has been sent.
			writer = new BufferedWriter(new OutputStreamWriter(httpCon.getOutputStream()));
			try {
				writer.write(request);
			} finally {
				writer.close();
			}
			httpCon.connect();
			switch (httpCon.getResponseCode()) {
			case HttpURLConnection.HTTP_OK:
				BufferedReader in = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
				out = new StringBuilder();
				String line;
				try {
					// readLine drops line endings, so the lines are joined with no separator; for
					// example the lines "{" and "\"a\":1}" become "{\"a\":1}".
					while((line = in.readLine()) != null) {
						if(canceled) break;
						out.append(line);
					}
				} finally {
					in.close();
				}
				// Canceled before the end of the stream: no response
				if(line != null) break;
				Log.e("testing", out.toString());
				response = out.toString();
				break;
			default:
				break;
			}
		} catch (SocketTimeoutException e) {
			// Rethrown rather than swallowed, so that getResponse and the Gson-based queries can
			// tell a timeout apart from other failures.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Releases the connection on every path, including the rethrown timeout.
			if (httpCon != null) httpCon.disconnect();
		}
		return response;
	}
	
	/**
	 * Posts a form-encoded body to any URL and returns the reply text, or null on a non-200 code,
	 * a cancel or any exception.
	 */
	public String getFormResponse(String url, String result) {
		String response = null;
		StringBuilder out;
		HttpURLConnection httpCon;
		BufferedWriter writer;
		URL urlObj;
		try {
			urlObj = new URL(url);
			// The protocol check ignores case, so "HTTPS" also takes the certificate path.
			if(urlObj.getProtocol().equalsIgnoreCase("https")) {
				try {
					httpCon = (HttpsURLConnection) urlObj.openConnection();
					// trustHosts must run before SSLContext.getDefault so that the socket factory
					// comes from the context built on the bundled certificate. If trustHosts fails
					// it only prints the error, and getDefault then returns whatever default was
					// already set.
					trustHosts(R.raw.op_new);
					((HttpsURLConnection) httpCon).setSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
				} catch(SSLHandshakeException e) {
					// The retry repeats the same three steps on a fresh connection.
					httpCon = (HttpsURLConnection) urlObj.openConnection();
					trustHosts(R.raw.op_new);
					((HttpsURLConnection) httpCon).setSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
				}
			} else {
				httpCon = (HttpURLConnection) urlObj.openConnection();
			}
			httpCon.setRequestMethod("POST");
			httpCon.setDoOutput(true);
			// Sets the form content type, so the result string must already be URL-encoded by the
			// caller.
			httpCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			writer = new BufferedWriter(new OutputStreamWriter(httpCon.getOutputStream()));
			try {
				Log.e("testing", "web form entry: " + result);
				writer.write(result);
			} finally {
				writer.close();
			}
			httpCon.connect();
			switch (httpCon.getResponseCode()) {
			case HttpURLConnection.HTTP_OK:
				BufferedReader in = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
				out = new StringBuilder();
				String line;
				try {
					while((line = in.readLine()) != null) {
						if(canceled) break;
						out.append(line);
					}
				} finally {
					in.close();
				}
				// Canceled before the end of the stream: no response
				if(line != null) break;
				Log.e("testing", "web form result: " + out.toString());
				response = out.toString();
				break;
			default:
				// getResponseCode is read a second time here; the connection keeps the status, so
				// the logged value matches the one switched on.
				Log.e("testing", "response code: " + httpCon.getResponseCode());
				break;
			}
		} catch (Exception e) {
			// Catches every exception, timeouts included, so unlike getReponseStr this method
			// never reports a timeout to its caller.
			e.printStackTrace();
		}
		return response;
	}
	
	public LoginResponse insertLoginInfo(String accountType, String name, String gender, String birthDate, String phone, String mail) {
		JSONObject request = createPacket("001003");
		request.put("logintype",accountType)
				.put("name",name)
				.put("sex",gender)
				.put("birthDate",birthDate)
				.put("tel",phone)
				.put("email",mail)
				.put("crm_id","");
		return new LoginResponse(getResponse(request));
	}

	/**
	 * Differs from registerGcm only in sending no guid; both use the same field names.
	 */
	public BaseResponse registerGcmWithoutGuid(String deviceId, String token) {
		JSONObject request = createPacket("001001");
		request.put("device_id",deviceId)
				.put("push_token",token)
				.put("crm_id","");
		return new BaseResponse(getResponse(request));
	}

	public BaseResponse registerGcm(String guid, String deviceId, String token) {
		JSONObject request = createPacket("001004");
		request.put("device_id",deviceId)
				.put("push_token",token)
				.put("crm_id","")
				.put("guid",guid);
		return new BaseResponse(getResponse(request));
	}

	/**
	 * Unlike the older registration calls, this one sends mid and leaves out crm_id.
	 */
	public BaseResponse registerNewGcm(String guid, String deviceId, String token, String mid) {
		JSONObject request = createPacket("003018");
		request.put("device_id", deviceId)
				.put("push_token", token)
				.put("guid", guid)
				.put("mid", mid);
		return new BaseResponse(getResponse(request));
	}

	public BaseResponse unregisterGcm(String token) {
		JSONObject request = createPacket("001005");
		request.put("push_token",token)
				.put("crm_id","");
		return new BaseResponse(getResponse(request));
	}

	public HomeResponse queryHomeBanners() {
		return new HomeResponse(getResponse(createPacket("003001")));
	}

	public PromoteResponse queryPromoteBanners() {
		return new PromoteResponse(getResponse(createPacket("003002")));
	}

	public LikesResponse updatePromoteLikes(String pKey) {
		JSONObject request = createPacket("003003");
		request.put("PK", pKey);
		return new LikesResponse(getResponse(request));
	}
	
	public LocationResponse queryLocationCoordinates() {
		return new LocationResponse(getResponse(createPacket("002003")));
	}
	
	public StoreDetailResponse queryStores() {
		return new StoreDetailResponse(getResponse(createPacket("002001")));
	}
	
	/**
	 * Each id becomes its own object; for example ids "A" and "B" give storeInfo
	 * [{"Store_id":"A"},{"Store_id":"B"}]. With no ids, the request carries an empty array.
	 */
	public StoreResponse queryStoreById(String... ids) {
		JSONObject request = createPacket("002002");
		JSONArray requestArray = new JSONArray();
		for(String id : ids) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("Store_id", id);
			requestArray.put(jsonObject);
		}
		request.put("storeInfo", requestArray);
		return new StoreResponse(getResponse(request));
	}
	
	/**
	 * Uses the function code from getNewGameActionCode to build the request.
	 */
	public GameResponse queryGameItems() {
		return new GameResponse(getResponse(createPacket(getNewGameActionCode())));
	}

	private String getGameActionCode() {
		return "003004";
	}

	private String getNewGameActionCode() {
		return "003019";
	}

	public JackpotResponse queryJackpot(String id) {
		JSONObject request = createPacket("003005");
		request.put("GiftNo", id);
		return new JackpotResponse(getResponse(request));
	}

	/**
	 * Logs the full request before sending it, and returns null on a timeout or when the reply
	 * cannot be parsed to a value.
	 */
	public GameGiftResponse queryGameGift(String appName, String mid, String guid, String goodiesEventId) {
		GameGiftResponse response = null;
		JSONObject request = createPacket("003777");
		request.put("mid", mid);
		request.put("guid",guid);
		request.put("goodies_event_id", goodiesEventId);
		try {
			Log.e("testing","game gift request: " + request.toString());
			String result = getReponseStr(request.toString());
			Gson gson = new Gson();
			response = gson.fromJson(result, GameGiftResponse.class);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		}
		return response;
	}

	public GoodiesListResponse queryGoodiesList(String mid, String guid) {
		GoodiesListResponse response = null;
		JSONObject request = createPacket("003778");
		request.put("mid",mid);
		request.put("guid",guid);
		try {
			String result = getReponseStr(request.toString());
			Gson gson = new Gson();
			response = gson.fromJson(result, GoodiesListResponse.class);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Each EcashRequest becomes one CardInfo entry that pairs its card number with its code, in
	 * argument order.
	 */
	public EcashResponse queryEcash(EcashRequest... ecashRequests) {
		JSONObject request = createPacket("003007");
		JSONArray requestArray = new JSONArray();
		for(EcashRequest ecashInfo : ecashRequests) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("CardNo", ecashInfo.getCardNumber())
					.put("Code2", ecashInfo.getCode());
			requestArray.put(jsonObject);
		}
		request.put("CardInfo", requestArray);
		return new EcashResponse(getResponse(request));
	}

	/**
	 * Each PreorderRequest becomes one PreOrder entry holding three fields, in argument order.
	 */
	public PreorderResponse queryPreorder(PreorderRequest... preorderRequests) {
		JSONObject request = createPacket("003008");
		JSONArray requestArray = new JSONArray();
		for(PreorderRequest preorderInfo : preorderRequests) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("menu_category", preorderInfo.getMenuCategory())
					.put("pre_sale_no", preorderInfo.getPreorderNumber())
					.put("ibon_item_no", preorderInfo.getIbonNumber());
			requestArray.put(jsonObject);
		}
		request.put("PreOrder", requestArray);
		return new PreorderResponse(getResponse(request));
	}

	public ProfileResponse queryProfile(String accountType, String guid) {
		JSONObject request = createPacket("003009");
		request.put("logintype", accountType)
				.put("guid", guid)
				.put("crm_id", "");
		return new ProfileResponse(getResponse(request));
	}

	/**
	 * The reply is thrown away. Only a timeout is logged, because getReponseStr already swallows
	 * other failures and returns null.
	 */
	public void queryLogout(String mid) {
		JSONObject request = createPacket("003017");
		request.put("mid", mid);
		try {
			getReponseStr(request.toString());
		} catch (SocketTimeoutException e) {
			AppLog.logError(getClass().getName() + "::queryLogout", "Logout error.");
		}
	}
	
	public BaseResponse updateProfile(String accountType, String guid, String name, String gender, String birthDate, String phone, String mail) {
		JSONObject request = createPacket("003010");
		request.put("logintype", accountType)
				.put("guid", guid)
				.put("name", name)
				.put("sex", gender)
				.put("birthDate", birthDate)
				.put("tel", phone)
				.put("email", mail)
				.put("crm_id", "");
		return new BaseResponse(getResponse(request));
	}
	
	public BaseResponse updateCallCount(String id, String value) {
		JSONObject request = createPacket("003011");
		request.put("Store_id", id)
				.put("CallFunction", value);
		return new BaseResponse(getResponse(request));
	}
	
	public PmaResponse queryPma(String pma) {
		JSONObject request = createPacket("003012");
		request.put("PMA", pma);
		return new PmaResponse(getResponse(request));
	}
	
	/**
	 * Takes effect only at the next line read. A request still waiting to connect or for its
	 * response code keeps waiting.
	 */
	public void cancelOperation() {
		canceled = true;
	}
	
	public boolean isRunning() {
		return running;
	}
	
	/**
	 * Each check fetches the platform trust manager again and passes the call on to it. If that
	 * lookup fails, getAcceptedIssuers returns an empty array while the check methods throw.
	 */
	TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
        public X509Certificate[] getAcceptedIssuers() {
            try {
                return platformTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                return new X509Certificate[0];
            }
        }
        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            platformTrustManager().checkClientTrusted(certs, authType);
        }
        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            platformTrustManager().checkServerTrusted(certs, authType);
        }
    } };

    /**
     * Initialising the factory with a null KeyStore selects the system default trust store, and
     * the first X509TrustManager found is returned. Security errors are wrapped in
     * CertificateException, so callers handle only one exception type.
     */
    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No X509TrustManager available");
    }

    /**
     * This class implements a hostname verifier using the platform's default verification.
     */
    public class NullHostNameVerifier implements HostnameVerifier {
        /**
         * Passes the check on to the default verifier of HttpsURLConnection, so it accepts exactly
         * the hosts that the default accepts.
         */
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

    /**
     * Being static, it can be used without a WebController instance, unlike the inner
     * NullHostNameVerifier class.
     */
    static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // Use the platform's default host name verification
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * Sets the default socket factory for every HttpsURLConnection opened after it, in the whole
     * process, to a TLS context whose trust decisions come from platformTrustManager.
     */
    private static void trustAllHosts() {
        // Create a trust manager that validates certificate chains against the platform's CAs
        final TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                try {
                    return platformTrustManager().getAcceptedIssuers();
                } catch (CertificateException e) {
                    return new java.security.cert.X509Certificate[] {};
                }
            }

            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                platformTrustManager().checkClientTrusted(chain, authType);
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                platformTrustManager().checkServerTrusted(chain, authType);
            }
        }};

        // Install the trust manager
        try {
            // A failure at any of these steps is only printed, which leaves the previous default
            // socket factory in place.
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads one X.509 certificate from a raw resource and makes it the only trust anchor of a new
     * SSLContext, which it then installs as the process-wide default.
     */
    private static void trustHosts(int certRes) {
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			InputStream caInput = GlobalApplication.getAppContext().getResources().openRawResource(
					certRes);
			Certificate ca = cf.generateCertificate(caInput);
			caInput.close();

			String keyStoreType = KeyStore.getDefaultType();
			KeyStore ksTrust = KeyStore.getInstance(keyStoreType);
			// Loading with null parameters creates an empty in-memory keystore. A keystore must be
			// loaded before setCertificateEntry can be called on it.
			ksTrust.load(null, null);
			ksTrust.setCertificateEntry("ca", ca);

			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Trust managers built from this keystore accept only server chains that lead to the
			// single "ca" entry.
			tmf.init(ksTrust);
			TrustManager[] tms = tmf.getTrustManagers();

			SSLContext sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, tms, null);
			// Replaces the default for the whole process on every call, so code that later calls
			// SSLContext.getDefault gets this context too.
			SSLContext.setDefault(sslContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
