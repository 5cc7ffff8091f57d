/*
 * Holds the user-interface text of the program as a two-level lookup. An outer table maps a
 * language code (en, de, es, fr, tr) to an inner table, and that inner table maps a text key to
 * the display string in that language. The constructor builds all five inner tables and fills them
 * in one pass, so an object is complete as soon as it is built. Callers get a string through fetch
 * with a language code and a key, or read the public labels field directly, as main does. Nothing
 * is loaded from files; every string lives in this source.
 */
import java.util.Hashtable;

/**
 * Has no state other than labels. Reads go through Hashtable, whose methods are synchronized, so
 * concurrent fetch calls do not corrupt the maps.
 */
public class QIK_Translation {

	/**
	 * Outer map keyed by language code; each value is the inner key-to-text map. The field is
	 * public and not final, so other code can add languages, replace strings or swap the whole
	 * map, and fetch will see those changes. Hashtable accepts no null key or value, so a put with
	 * null throws instead of storing an empty entry.
	 */
	public Hashtable<String, Hashtable<String, String>> labels = new Hashtable<String, Hashtable<String, String>>();
	
	
	/**
	 * Package-private, so only classes in the same package can create a table. Each new instance
	 * builds its own separate set of maps, and no map is shared between instances.
	 */
	QIK_Translation() {
		// The five empty inner tables must be put in first. Every later line calls
		// labels.get(code) and then put on the result, and a code not yet present would give null
		// and throw NullPointerException.
		labels.put("en", new Hashtable<String, String>() );
		labels.put("de", new Hashtable<String, String>() );
		labels.put("es", new Hashtable<String, String>() );
		labels.put("fr", new Hashtable<String, String>() );
		labels.put("tr", new Hashtable<String, String>() );
		
		// german
		labels.get("de").put("mainwintitle", "QIK Software");
		// The five language blocks below set the same list of keys in the same order, 53 in each,
		// so a key found in one language is found in every other. A new key needs a line in each
		// block, or fetch returns null for the languages that lack it.
		labels.get("de").put("maintitle", "QIKtest CPT - Steuerkonsole");
		labels.get("de").put("settingswintitle", "QIK Software: Einstellungen");
		labels.get("de").put("settingstitle", "QIK Test && Information");
		labels.get("de").put("testprep", "QIK - Test vorbereiten");
		labels.get("de").put("saveresults", "Resultate sichern");
		labels.get("de").put("settings", "Einstellungen");
		labels.get("de").put("stoptest", "Stop Test");
		labels.get("de").put("help", "Hilfe");
		labels.get("de").put("quit", "Beenden");
		labels.get("de").put("showtarget", "Target zeigen");
		labels.get("de").put("shownontarget", "Non-Target zeigen");
		labels.get("de").put("clientid", "Klienten-ID (Zahl):");
		labels.get("de").put("rclientid", "Klienten-ID wiederholen");
		// The limit named in this label is only text here; nothing in this class checks the length
		// of any note.
		labels.get("de").put("comments", "Anmerkungen (maximal 31 Zeichen):");
		labels.get("de").put("loadtest", "Test auf QIK laden");
		labels.get("de").put("cancel", "Abbrechen");
		labels.get("de").put("choosetest", "Test auswählen");
		labels.get("de").put("qikserial", "QIK Seriennummer");
		labels.get("de").put("softwarelang", "Sprache der Software");
		labels.get("de").put("english", "Englisch");
		labels.get("de").put("german", "Deutsch");
		labels.get("de").put("spanish", "Spanisch");
		labels.get("de").put("french", "Französisch");
		labels.get("de").put("turkish", "Türkisch");
		labels.get("de").put("testqik", "Test QIK");
		labels.get("de").put("resetqik", "Reset QIK");
		
		labels.get("de").put("close", "Schliessen");
		labels.get("de").put("dataempty", "Datenspeicher ist leer");
		labels.get("de").put("notest", "Es wurde kein Test durchgef\u00fchrt");
		// The key and its value are split over two lines only for width; the value is one string
		// literal.
		labels.get("de").put("testrunning",
				"Es l\u00e4uft ein Test. Dieser muss zuerst beendet oder abgebrochen werden.");
		labels.get("de").put("ok", "OK");
		labels.get("de").put("downloadinprogress", "Daten werden vom QIK auf den PC übertragen, bitte warten.");
		labels.get("de").put("uploadinprogress", "Bereite QIK für den Test vor, bitte warten.");
		labels.get("de").put("downloadsuccess", "Download Fertig. Die Datei ist hier:");
		labels.get("de").put("dontdisconnect", "Den QIK NICHT vom Computer trennen!");
		labels.get("de").put("startlong", "Langen CPT starten");
		labels.get("de").put("startshort", "Übungstest starten");
		labels.get("de").put("startsessionstarter", "Kurztest starten");
		labels.get("de").put("shorttestready", "Kurzer Test bereit, Sie k\u00f6nnen den QIK vom Computer trennen");
		labels.get("de").put("fulltestready", "Langer Test bereit, Sie k\u00f6nnen den QIK vom Computer trennen");
		labels.get("de").put("sessionstarterready", "Session Starter bereit, Sie k\u00f6nnen den QIK vom Computer trennen");
		labels.get("de").put("testuploaded", "Der Test kann nun gestartet werden.");
		labels.get("de").put("continuewithfulltest", "Bitte dr\u00fccken Sie beide Kn\u00f6pfe um den ganzen Test zu starten.");
		labels.get("de").put("statistics", "Testauswertung");
		// avgrtime, var, comm_errs, omiss_errs and score hold only caption text; the figures they
		// name are not stored or computed in this class.
		labels.get("de").put("avgrtime", "Mittlere Reaktionszeit:");
		labels.get("de").put("var", "Standardabweichung:");
		labels.get("de").put("comm_errs", "Zuviel gedr\u00fcckt:");
		labels.get("de").put("omiss_errs", "Auslassungsfehler:");
		labels.get("de").put("score", "Ergebnis in Punkten:");
		labels.get("de").put("openeegexpert", "EEG Expert \u00f6ffnen");
		labels.get("de").put("clipboardopeneegexpert", "Speicherort in Zwischenablage kopieren und EEG Expert \u00f6ffnen");
		

		
		
		// english
		labels.get("en").put("mainwintitle", "QIK Software");
		// Each language block repeats the keys with its own text. A second put of the same key
		// within a block would silently replace the earlier value, since Hashtable.put keeps only
		// the last one.
		labels.get("en").put("maintitle", "QIKtest CPT - Control Center");
		labels.get("en").put("settingswintitle", "QIK Software: Settings");
		labels.get("en").put("settingstitle", "QIK Test && Information");
		labels.get("en").put("testprep", "QIK - Prepare Test");
		labels.get("en").put("saveresults", "Get Test Results");
		labels.get("en").put("settings", "Settings");
		labels.get("en").put("stoptest", "Stop Test");
		labels.get("en").put("help", "Help");
		labels.get("en").put("quit", "Exit");
		labels.get("en").put("showtarget", "Show Target");
		labels.get("en").put("shownontarget", "Show Non-Target");
		labels.get("en").put("clientid", "Client ID (number)");
		labels.get("en").put("rclientid", "Repeat Client ID");
		labels.get("en").put("comments", "Notes (31 characters max):");
		labels.get("en").put("loadtest", "Prepare QIK for test");
		labels.get("en").put("cancel", "Cancel");
		labels.get("en").put("choosetest", "Choose Test");
		labels.get("en").put("qikserial", "QIK Serial Number");
		labels.get("en").put("softwarelang", "Application Language");
		// The language-name keys in this block give every language's name in English. The German
		// block, by contrast, says Englisch for the same key.
		labels.get("en").put("english", "English");
		labels.get("en").put("german", "German");
		labels.get("en").put("spanish", "Spanish");
		labels.get("en").put("french", "French");
		labels.get("en").put("turkish", "Turkish");
		labels.get("en").put("testqik", "Test QIK");
		labels.get("en").put("resetqik", "Reset QIK");
		labels.get("en").put("close", "Close window");
		labels.get("en").put("dataempty", "Data memory is empty");
		labels.get("en").put("notest", "No test has been done so far");
		labels.get("en").put("testrunning",
				"Test in Progress. Please stop or finish the test before downloading data.");
		// ok has the same text in all five languages, but fetch still needs a valid language code
		// to reach it.
		labels.get("en").put("ok", "OK");
		labels.get("en").put("downloadinprogress", "Retrieving test data from QIK, please wait.");
		labels.get("en").put("uploadinprogress", "Preparing QIK device for test, please wait");
		labels.get("en").put("downloadsuccess", "Download succeeded. The datafile is here:");
		labels.get("en").put("dontdisconnect", "Don't disconnect the device from the computer!");
		labels.get("en").put("startlong", "Do the Full Test");
		labels.get("en").put("startshort", "Do the Practice Test");
		labels.get("en").put("startsessionstarter", "Do the Session Starter");
		labels.get("en").put("shorttestready", "Short test ready, you can disconnect the device");
		labels.get("en").put("fulltestready", "Full test ready, you can disconnect the device");
		labels.get("en").put("sessionstarterready", "Session Starter ready, you can disconnect the device");
		labels.get("en").put("testuploaded", "The test can now be started.");
		labels.get("en").put("continuewithfulltest", "You may now press both buttons to continue with the full test.");
		labels.get("en").put("statistics", "Recent Test Statistics");
		labels.get("en").put("avgrtime", "Average Resp. Time:");
		labels.get("en").put("var", "Variability:");
		labels.get("en").put("comm_errs", "# Commission Errors:");
		labels.get("en").put("omiss_errs", "# Omission Errors:");
		labels.get("en").put("score", "Score:");
		labels.get("en").put("openeegexpert", "open EEG Expert");
		labels.get("en").put("clipboardopeneegexpert", "copy location to clipboard and open EEG Expert");		


		
		
		
		// spanish
		labels.get("es").put("mainwintitle", "Software del QIK");
		// Values for one key may differ widely in length between languages; nothing here limits or
		// trims them.
		labels.get("es").put("maintitle", "Test de Ejecución Continua QIKtest - Centro de Control");
		labels.get("es").put("settingswintitle", "Software del QIK: Configuración");
		labels.get("es").put("settingstitle", "Test QIK & Información");
		labels.get("es").put("testprep", "QIK - Preparar Test");
		labels.get("es").put("saveresults", "Obtener Resultados del Test");
		labels.get("es").put("settings", "Configuración");
		labels.get("es").put("stoptest", "Detener Test");
		labels.get("es").put("help", "Ayuda");
		labels.get("es").put("quit", "Salir");
		labels.get("es").put("showtarget", "Mostrar Estímulo-diana");
		labels.get("es").put("shownontarget", "Mostrar Estímulo-no diana");
		labels.get("es").put("clientid", "Identificación Cliente (número)");
		labels.get("es").put("rclientid", "Repetir Identificación Cliente");
		labels.get("es").put("comments", "Notas (31 caracteres máximo):");
		labels.get("es").put("loadtest", "Preparar QIK para iniciar test");
		labels.get("es").put("cancel", "Cancelar");
		labels.get("es").put("choosetest", "Seleccionar Test");
		labels.get("es").put("qikserial", "Número de Serial del QIK");
		labels.get("es").put("softwarelang", "Idioma de Aplicación");
		labels.get("es").put("english", "Inglés");
		labels.get("es").put("german", "Alemán");
		labels.get("es").put("spanish", "Español");
		labels.get("es").put("french", "Francés");
		labels.get("es").put("turkish", "Turkish");
		labels.get("es").put("testqik", "Ensayar QIK");
		labels.get("es").put("resetqik", "Reiniciar QIK");
		labels.get("es").put("close", "Cerrar ventana");
		labels.get("es").put("dataempty", "Memoria de datos está vacía");
		labels.get("es").put("notest", "No se ha realizado ningún test hasta ahora");
		labels.get("es").put("testrunning",
				"Test en curso. Por favor detenga o complete el test antes de descargar los datos.");
		labels.get("es").put("ok", "OK");
		labels.get("es").put("downloadinprogress", "Recuperando datos del test desde el QIK, por favor espere.");
		labels.get("es").put("uploadinprogress", "Prepando dispositivo del QIK para el test, por favor espere");
		labels.get("es").put("downloadsuccess", "La descarga fue exitosa . El archivo de datos se encuentra aquí:");
		labels.get("es").put("dontdisconnect", "No desconecte el dispositivo del computador!");
		labels.get("es").put("startlong", "Realizar Test Completo");
		labels.get("es").put("startshort", "Realizar Test de Práctica");
		labels.get("es").put("startsessionstarter", "Realizar Test de Inicio de Sesión");
		labels.get("es").put("shorttestready", "Test versión corta listo, puede desconectar el dispositivo");
		labels.get("es").put("fulltestready", "Test versión completa listo, puede desconectar el dispositivo");
		labels.get("es").put("sessionstarterready", "Test de Inicio de Sesión listo, puede desconectar el dispositivo");
		labels.get("es").put("testuploaded", "El test se puede iniciar.");
		labels.get("es").put("continuewithfulltest", "Ahora puede oprimir ambos botones para continuar con el test completo.");
		labels.get("es").put("statistics", "Estadísticas Recientes del Test");
		labels.get("es").put("avgrtime", "Tiempo de Respuesta Promedio:");
		labels.get("es").put("var", "Variabilidad:");
		labels.get("es").put("comm_errs", "# Errores por Comisión:");
		labels.get("es").put("omiss_errs", "# Errores por Omisión:");
		labels.get("es").put("score", "Puntaje:");
		labels.get("es").put("openeegexpert", "abrir EEG Expert");
		labels.get("es").put("clipboardopeneegexpert", "copiar ubicación al block de notas y abrir el EEG Expert");		

		
		
		
		// french
		labels.get("fr").put("mainwintitle", "QIK Software");
		// The fr table has its own inner map, separate from en. A change made to one table through
		// labels therefore leaves the other as it is.
		labels.get("fr").put("maintitle", "QIKtest CPT - Control Center");
		labels.get("fr").put("settingswintitle", "QIK Software: Settings");
		labels.get("fr").put("settingstitle", "QIK Test && Information");
		labels.get("fr").put("testprep", "QIK - Prepare Test");
		labels.get("fr").put("saveresults", "Get Test Results");
		labels.get("fr").put("settings", "Settings");
		labels.get("fr").put("stoptest", "Stop Test");
		labels.get("fr").put("help", "Help");
		labels.get("fr").put("quit", "Exit");
		labels.get("fr").put("showtarget", "Show Target");
		labels.get("fr").put("shownontarget", "Show Non-Target");
		labels.get("fr").put("clientid", "Client ID (number)");
		labels.get("fr").put("rclientid", "Repeat Client ID");
		labels.get("fr").put("comments", "Notes (31 characters max):");
		labels.get("fr").put("loadtest", "Prepare QIK for test");
		labels.get("fr").put("cancel", "Cancel");
		labels.get("fr").put("choosetest", "Choose Test");
		labels.get("fr").put("qikserial", "QIK Serial Number");
		labels.get("fr").put("softwarelang", "Application Language");
		labels.get("fr").put("english", "English");
		labels.get("fr").put("german", "German");
		labels.get("fr").put("spanish", "Spanish");
		labels.get("fr").put("french", "French");
		labels.get("fr").put("turkish", "Turkish");
		labels.get("fr").put("testqik", "Test QIK");
		labels.get("fr").put("resetqik", "Reset QIK");		
		labels.get("fr").put("close", "Close window");
		labels.get("fr").put("dataempty", "Data memory is empty");
		labels.get("fr").put("notest", "No test has been done so far");
		labels.get("fr").put("testrunning",
				"Test in Progress. Please stop or finish the test before downloading data.");
		labels.get("fr").put("ok", "OK");
		labels.get("fr").put("downloadinprogress", "Retrieving test data from QIK, please wait.");
		labels.get("fr").put("uploadinprogress", "Preparing QIK device for test, please wait");
		labels.get("fr").put("downloadsuccess", "Download succeeded. The datafile is here:");
		labels.get("fr").put("dontdisconnect", "Don't disconnect the device from the computer!");
		labels.get("fr").put("startlong", "Do the Full Test");
		labels.get("fr").put("startshort", "Do the Practice Test");
		labels.get("fr").put("startsessionstarter", "Do the Session Starter");
		labels.get("fr").put("shorttestready", "Short test ready, you can disconnect the device");
		labels.get("fr").put("fulltestready", "Full test ready, you can disconnect the device");
		labels.get("fr").put("sessionstarterready", "Session Starter ready, you can disconnect the device");
		labels.get("fr").put("testuploaded", "The test can now be started.");
		labels.get("fr").put("continuewithfulltest", "You may now press both buttons to continue with the full test.");
		labels.get("fr").put("statistics", "Recent Test Statistics");
		labels.get("fr").put("avgrtime", "Average Resp. Time:");
		labels.get("fr").put("var", "Variability:");
		labels.get("fr").put("comm_errs", "# Commission Errors:");
		labels.get("fr").put("omiss_errs", "# Omission Errors:");
		labels.get("fr").put("score", "Score:");
		labels.get("fr").put("openeegexpert", "open EEG Expert");
		labels.get("fr").put("clipboardopeneegexpert", "copy location to clipboard and open EEG Expert");		

		
		
		// Turkish
		
		labels.get("tr").put("mainwintitle", "QIK Software");
		labels.get("tr").put("maintitle", "QIKtest CPT - Kontrol merkezi");
		labels.get("tr").put("settingswintitle", "QIK Software: Ayarlar");
		labels.get("tr").put("settingstitle", "QIK Testi & Enformasyon");
		labels.get("tr").put("testprep", "QIK - Testi hazırla");
		labels.get("tr").put("saveresults", "Test sonuçlarını yükle");
		labels.get("tr").put("settings", "Ayarlar");
		labels.get("tr").put("stoptest", "Testi durdur");
		labels.get("tr").put("help", "Yardım");
		labels.get("tr").put("quit", "çık");
		labels.get("tr").put("showtarget", "Hedefi göster");
		labels.get("tr").put("shownontarget", "Hedef olmayanı göster");
		labels.get("tr").put("clientid", "Müşteri numarası (Client İD)");
		labels.get("tr").put("rclientid", "Müşteri numarasını tekrarlayın");
		labels.get("tr").put("comments", "Notlar (en fazla 31 harf):");
		labels.get("tr").put("loadtest", "QIK aletini test için hazırla");
		labels.get("tr").put("cancel", "Vazgeç");
		labels.get("tr").put("choosetest", "Testi seçiniz");
		labels.get("tr").put("qikserial", "QIK seri numarası");
		labels.get("tr").put("softwarelang", "Programın dilini seçiniz");
		// Unlike the other blocks, these language-name values are each written in their own
		// language, such as English for english and Deutsch for german.
		labels.get("tr").put("english", "English");
		labels.get("tr").put("german", "Deutsch");
		labels.get("tr").put("spanish", "Espagnol");
		labels.get("tr").put("french", "Français");
		labels.get("tr").put("turkish", "Türkçe");
		labels.get("tr").put("testqik", "QIK testi");
		labels.get("tr").put("resetqik", "QIK'i sıfırla");
		labels.get("tr").put("close", "pencereyi kapat");
		labels.get("tr").put("dataempty", "Data memory is empty");
		labels.get("tr").put("notest", "Yapılmış bir test bulunamadı");
		labels.get("tr").put("testrunning",
				"Test bitmedi, devam ediyor. Lütfen testi yüklemeden evvel durdurun veya bitirin.");
		labels.get("tr").put("ok", "OK");
		labels.get("tr").put("downloadinprogress", "Test bilgileri QIK'den yükleniyor, lütfen bekleyin.");
		labels.get("tr").put("uploadinprogress", "QIK aleti test için hazırlanıyor, lütfen bekleyin");
		labels.get("tr").put("downloadsuccess", "Yükleme tamamlandı. Veri dosyası burada:");
		labels.get("tr").put("dontdisconnect", "Lütfen aleti bilgisayar'dan ayırmayınız!");
		labels.get("tr").put("startlong", "Uzun testi yap");
		labels.get("tr").put("startshort", "Antreman (hazırlık) testini yap");
		labels.get("tr").put("startsessionstarter", "Kısa testi yap");
		labels.get("tr").put("shorttestready", "Antreman testi hazır, aleti bilgisayar'dan ayırabilirsiniz.");
		labels.get("tr").put("fulltestready", "Uzun test hazır, aleti bilgisayar'dan ayırabilirsiniz.");
		labels.get("tr").put("sessionstarterready", "Kısa test hazır, aleti bilgisayar'dan ayırabilirsiniz.");
		labels.get("tr").put("testuploaded", "Teste başlanılabilir.");
		labels.get("tr").put("continuewithfulltest", "Uzun teste başlamak için lütfen iki d\u00fc\u011fmeye birden bas\u0131n\u0131z.");
		labels.get("tr").put("statistics", "Son testin istatistikleri");
		labels.get("tr").put("avgrtime", "Ortalama reaksiyon zamanı:");
		labels.get("tr").put("var", "çeşitlilik (variabilite):");
		labels.get("tr").put("comm_errs", "# Gereksiz tuşlama:");
		labels.get("tr").put("omiss_errs", "# İhmal hataları:");
		labels.get("tr").put("score", "Sonuç puanı:");
		labels.get("tr").put("openeegexpert", "EEG Expert'i aç");
		// Last entry of the last block. The constructor ends here with all five tables filled, and
		// it sets up no default language for codes or keys that are not listed.
		labels.get("tr").put("clipboardopeneegexpert", "Pano'ya kopyala ve EEG Expert'i aç");		
		
	} // end constructor
	
	/**
	 * Looks up the text in two steps: first the outer table by language, then the inner table by
	 * key. Both matches are exact and case-sensitive, so EN or en-US are not found. An unknown
	 * language makes the first get return null, and the second call then throws
	 * NullPointerException. A known language with an unknown key returns null. A null language or
	 * key throws NullPointerException from Hashtable itself. Example: fetch("de", "quit") returns
	 * Beenden.
	 */
	public String fetch(String language, String key){	
		return  labels.get(language).get(key) ; 
	}
	
	/**
	 * Small check that builds the tables and prints the English main title, QIKtest CPT - Control
	 * Center. It reads the labels field directly rather than calling fetch, which gives the same
	 * result for a known code.
	 */
	public static void main(String[] args){
		QIK_Translation test = new QIK_Translation();
		// get("en") cannot return null here, since the constructor always stores an en table and
		// nothing between construction and this line changes labels.
		System.out.println(test.labels.get("en").get("maintitle"));
	}

}
