/*
 * Holds the program's message and version texts as public static String fields, most of them set
 * by running decryptString on an embedded literal while the class initializes. After every field
 * initializer has run, a first static block loads two classes through loadClass and asks
 * Manager.get for a Translate. If one comes back, a second static block walks the declared fields
 * of the loaded resource class by reflection and replaces each String value with
 * translator.textOf(fieldName, currentValue). Callers read a field and pass it as a MessageFormat
 * pattern to a translate overload, which fills the {0}, {1} placeholders. All of this runs once,
 * in textual order, and a failure during it leaves the class in an erroneous state where every
 * later use throws NoClassDefFoundError.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Manager;
import com.lantelio.spi.Translate;
import java.lang.reflect.Field;
import java.text.MessageFormat;

// Static message and version strings, decoded when the class is loaded.
/**
 *
 * This class is used to consolidate all the user error messages.  Each message is
 * replaced by its translated text when the class is loaded, if a translator is available.
 *
 */
class ErrorMessages {
    /**
     * Cache for the class whose declared fields the translation pass walks. It has no initializer,
     * so it is null until the first static block fills it through loadClass. Package visibility
     * lets other classes in this package read the cached Class once initialization has finished.
     */
    static Class resourceClass;
    /**
     * Must stay above CONFIG_VERSION. A static field initializer may not read a later-declared
     * static field by its simple name, so moving this field or SB_VERSION below CONFIG_VERSION
     * would be an illegal forward reference and would not compile.
     */
    public static String ROOT_VERSION = decryptString("");
    /**
     * A plain literal that does not pass through decryptString, unlike its neighbours. When the
     * translation pass walks this class, it is still offered to textOf under the key SB_VERSION,
     * the same as any decoded field.
     */
    public static String SB_VERSION = "";
    /**
     * Built once, from the values ROOT_VERSION and SB_VERSION hold at this moment, joined by a
     * single space. The static blocks run later, so if they replace ROOT_VERSION or SB_VERSION
     * with translated text, this combined string keeps the earlier values. It changes only if the
     * translation pass replaces it under its own name.
     */
    public static String CONFIG_VERSION = ROOT_VERSION + " " + SB_VERSION;
    /**
     * Every field from here down is public, static and not final, and "not final" matters:
     * Field.set always refuses static final fields with IllegalAccessException, which the
     * translation pass turns into a RuntimeException and a failed class initialization. Each
     * initializer calls decryptString exactly once, in textual order, before either static block
     * runs.
     */
    public static String EXCEPTION_REJECTING_CALL = decryptString("");
    public static String OBJECT_EXPORT_BANNED = decryptString("");
    public static String OBJECT_EXPORT_CHECKER_ALREADY_INSTALLED = decryptString("");
    public static String NO_SPI_SOCKET_MANAGER = decryptString("");
    public static String NO_SPI_DES = decryptString("");
    public static String NO_SPI_LICENSE = decryptString("");
    public static String NO_SPI_THREAD_MANAGER = decryptString("");
    public static String NO_LICENSE = decryptString("");
    public static String BAD_LICENSE = decryptString("");
    public static String EXPIRED_LICENSE = decryptString("");
    public static String INTERNAL_ERROR_TRANSLATING = decryptString("");
    public static String RPC_LISTENER_STARTED = decryptString("");
    public static String REM_OR_TS = decryptString("");
    public static String LOGGER_THREAD_DESC = decryptString("");
    public static String NATIVE_INIT_THREAD_DESC = decryptString("");
    public static String PONG_THREAD_DESC = decryptString("");
    public static String CID_RH_THREAD_DESC = decryptString("");
    public static String RH_THREAD_DESC = decryptString("");
    /**
     * Names in this run keep the leading underscore and trailing L. The translation pass hands
     * getName() unchanged to textOf, so the key for this field is the literal text _5L. Renaming
     * any field changes the key its translated text is looked up under.
     */
    public static String _5L = decryptString("");
    public static String _12L = decryptString("");
    public static String _14L = decryptString("");
    public static String _32L = decryptString("");
    public static String _33L = decryptString("");
    public static String _58L = decryptString("");
    public static String _59L = decryptString("");
    public static String _64L = decryptString("");
    public static String _65L = decryptString("");
    public static String _67L = decryptString("");
    public static String _68L = decryptString("");
    public static String _69L = decryptString("");
    public static String _70L = decryptString("");
    public static String _71L = decryptString("");
    public static String _86L = decryptString("");
    public static String _89L = decryptString("");
    public static String _100L = decryptString("");
    public static String _101L = decryptString("");
    public static String _102L = decryptString("");
    public static String _103L = decryptString("");
    public static String _109L = decryptString("");
    public static String _111L = decryptString("");
    public static String _230L = decryptString("");
    public static String _231L = decryptString("");
    public static String _232L = decryptString("");
    public static String _233L = decryptString("");
    public static String _234L = decryptString("");
    public static String _240L = decryptString("");
    public static String _995L = decryptString("");
    public static String _996L = decryptString("");
    public static String _997L = decryptString("");
    public static String _998L = decryptString("");
    public static String _1001L = decryptString("");
    public static String _1056L = decryptString("");
    public static String _1057L = decryptString("");
    public static String _1058L = decryptString("");
    public static String _1059L = decryptString("");
    public static String _1060L = decryptString("");
    public static String _1061L = decryptString("");
    public static String _1062L = decryptString("");
    public static String _1064L = decryptString("");
    public static String _1067L = decryptString("");
    public static String _1069L = decryptString("");
    public static String _1070L = decryptString("");
    public static String _1114L = decryptString("");
    public static String _1115L = decryptString("");
    public static String _1150L = decryptString("");
    public static String _1151L = decryptString("");
    public static String _1152L = decryptString("");
    public static String _1153L = decryptString("");
    public static String _1154L = decryptString("");
    public static String _2202L = decryptString("");
    public static String _2250L = decryptString("");
    public static String _2401L = decryptString("");
    public static String _2402L = decryptString("");
    public static String _2404L = decryptString("");
    /**
     * Declaration order here does not follow the numbers in the names, and it does not need to.
     * getDeclaredFields returns fields in no particular order, so no code may depend on which
     * field the translation pass visits first.
     */
    public static String _1200L = decryptString("");
    public static String _1201L = decryptString("");
    public static String _1203L = decryptString("");
    public static String _1204L = decryptString("");
    public static String _1205L = decryptString("");
    public static String _1206L = decryptString("");
    public static String _1209L = decryptString("");
    public static String _1210L = decryptString("");
    public static String _1211L = decryptString("");
    public static String _1212L = decryptString("");
    public static String _1213L = decryptString("");
    public static String _1214L = decryptString("");
    public static String _1216L = decryptString("");
    public static String _1217L = decryptString("");
    public static String _1218L = decryptString("");
    public static String _1219L = decryptString("");
    public static String _1220L = decryptString("");
    public static String _1221L = decryptString("");
    public static String _1222L = decryptString("");
    public static String _1223L = decryptString("");
    public static String _1225L = decryptString("");
    public static String _1226L = decryptString("");
    public static String _1228L = decryptString("");
    public static String _1229L = decryptString("");
    public static String _1230L = decryptString("");
    public static String _1231L = decryptString("");
    public static String _1232L = decryptString("");
    public static String _1233L = decryptString("");
    public static String _1234L = decryptString("");
    public static String _1235L = decryptString("");
    public static String _1236L = decryptString("");
    public static String _1237L = decryptString("");
    public static String _1238L = decryptString("");


    public static String _1239L = decryptString("");
    public static String _1240L = decryptString("");
    public static String _1241L = decryptString("");
    public static String _1242L = decryptString("");
    public static String _1243L = decryptString("");
    public static String _1244L = decryptString("");
    public static String _1245L = decryptString("");
    /**
     * Once class initialization completes, the JVM's initialization lock guarantees that every
     * thread sees these initialized, and possibly translated, values. Later writes to these
     * non-final, non-volatile fields carry no such visibility guarantee between threads.
     */
    public static String _1300L = decryptString("");
    public static String _1301L = decryptString("");
    public static String _1302L = decryptString("");
    public static String _1303L = decryptString("");
    public static String _1304L = decryptString("");
    public static String _1305L = decryptString("");
    public static String _1306L = decryptString("");
    public static String _1307L = decryptString("");
    public static String _1308L = decryptString("");
    public static String _1309L = decryptString("");
    public static String _1310L = decryptString("");
    public static String _1311L = decryptString("");
    public static String _1312L = decryptString("");
    public static String _1313L = decryptString("");
    public static String _1314L = decryptString("");
    public static String _1315L = decryptString("");
    public static String _1316L = decryptString("");
    public static String _1317L = decryptString("");
    public static String _1318L = decryptString("");
    public static String _1319L = decryptString("");
    public static String _1320L = decryptString("");
    public static String _1321L = decryptString("");
    public static String _1322L = decryptString("");
    public static String _1323L = decryptString("");
    public static String _1324L = decryptString("");
    public static String _1325L = decryptString("");
    public static String _1326L = decryptString("");
    public static String _1327L = decryptString("");
    public static String _1328L = decryptString("");
    public static String _1329L = decryptString("");
    public static String _1330L = decryptString("");
    public static String _1331L = decryptString("");
    public static String _1332L = decryptString("");
    public static String _1333L = decryptString("");
    public static String _1334L = decryptString("");
    public static String _1335L = decryptString("");
    public static String _1336L = decryptString("");
    public static String _1337L = decryptString("");
    public static String _1338L = decryptString("");
    public static String _1340L = decryptString("");
    public static String _1341L = decryptString("");
    public static String _1342L = decryptString("");
    public static String _1343L = decryptString("");
    public static String _1344L = decryptString("");
    public static String _1345L = decryptString("");
    public static String _1346L = decryptString("");
    public static String _1347L = decryptString("");
    public static String _1348L = decryptString("");
    public static String _1349L = decryptString("");
    public static String _1350L = decryptString("");
    public static String _1351L = decryptString("");
    public static String _1352L = decryptString("");
    public static String _1353L = decryptString("");
    public static String _1354L = decryptString("");
    public static String _1355L = decryptString("");
    public static String _1356L = decryptString("");
    public static String _1357L = decryptString("");
    public static String _1358L = decryptString("");
    public static String _1359L = decryptString("");
    public static String _1360L = decryptString("");
    public static String _1361L = decryptString("");
    public static String _1362L = decryptString("");
    public static String _1363L = decryptString("");
    public static String _1364L = decryptString("");
    public static String _1365L = decryptString("");
    public static String _1366L = decryptString("");
    public static String _1367L = decryptString("");
    public static String _1368L = decryptString("");
    public static String _1369L = decryptString("");
    public static String _1370L = decryptString("");
    public static String _1371L = decryptString("");
    public static String _1372L = decryptString("");
    public static String _1373L = decryptString("");
    public static String _1374L = decryptString("");
    public static String _1375L = decryptString("");
    public static String _1376L = decryptString("");
    public static String _1377L = decryptString("");
    public static String _1378L = decryptString("");
    public static String _1379L = decryptString("");
    public static String _1380L = decryptString("");
    public static String _1381L = decryptString("");
    public static String _1382L = decryptString("");
    public static String _1383L = decryptString("");
    public static String _1384L = decryptString("");


	/**
	 * From here the names switch to the messageNNNN form. The key handed to textOf is the whole
	 * identifier, for example message1385, so a translation entry written in the underscore-and-L
	 * style used above would not match this field.
	 */
	public static String message1385 = decryptString("");

	public static String message1386 = decryptString("");

	public static String message1387 = decryptString("");

	public static String message1388 = decryptString("");

	public static String message1389 = decryptString("");

	public static String message1390 = decryptString("");

	public static String message1391 = decryptString("");

	public static String message1392 = decryptString("");

	public static String message1393 = decryptString("");

	public static String message1394 = decryptString("");

	public static String message1395 = decryptString("");

	public static String message1459 = decryptString("");

	public static String message1460 = decryptString("");

	public static String message1700 = decryptString("");

	public static String message1701 = decryptString("");

	public static String message1702 = decryptString("");

	public static String message1703 = decryptString("");

	public static String message1704 = decryptString("");

	public static String message1705 = decryptString("");

	public static String message1706 = decryptString("");

	public static String message1707 = decryptString("");

	public static String message1708 = decryptString("");

	public static String message1709 = decryptString("");

	public static String message1710 = decryptString("");

	public static String message1711 = decryptString("");

	public static String message1712 = decryptString("");

	public static String message1713 = decryptString("");

	public static String message1714 = decryptString("");

	public static String message1715 = decryptString("");

	public static String message1716 = decryptString("");

	public static String message1717 = decryptString("");

	public static String message1718 = decryptString("");

	public static String message1719 = decryptString("");

	public static String message1720 = decryptString("");

	public static String message1721 = decryptString("");

	public static String message1722 = decryptString("");

	public static String message1723 = decryptString("");

	public static String message1724 = decryptString("");

	public static String message1725 = decryptString("");

	public static String message1726 = decryptString("");

	public static String message1727 = decryptString("");

	public static String message1728 = decryptString("");

	public static String message1730 = decryptString("");

	public static String message1732 = decryptString("");

	public static String message1733 = decryptString("");

	public static String message1734 = decryptString("");

	public static String message1735 = decryptString("");

	public static String message1736 = decryptString("");

	public static String message1737 = decryptString("");

	public static String message1739 = decryptString("");

	public static String message1740 = decryptString("");

	public static String message1741 = decryptString("");

	public static String message1742 = decryptString("");

	public static String message1743 = decryptString("");

	public static String message1744 = decryptString("");

	public static String message1745 = decryptString("");

	public static String message1746 = decryptString("");

	public static String message1747 = decryptString("");

	public static String message1748 = decryptString("");

	public static String message1749 = decryptString("");

	public static String message1750 = decryptString("");

	public static String message1751 = decryptString("");

	public static String message1752 = decryptString("");

	public static String message1753 = decryptString("");

	public static String message1754 = decryptString("");

	public static String message1755 = decryptString("");

	public static String message1756 = decryptString("");

	public static String message1757 = decryptString("");

	public static String message1758 = decryptString("");

	public static String message1759 = decryptString("");

	public static String message1760 = decryptString("");

	public static String message1761 = decryptString("");

	public static String message1762 = decryptString("");

	public static String message1763 = decryptString("");

	public static String message1764 = decryptString("");

	public static String message1765 = decryptString("");

	public static String message1766 = decryptString("");

	public static String message1767 = decryptString("");

	public static String message1768 = decryptString("");

	public static String message1769 = decryptString("");

	public static String message1770 = decryptString("");

	public static String message1771 = decryptString("");

	public static String message1772 = decryptString("");

	public static String message1773 = decryptString("");

	public static String message1774 = decryptString("");

	public static String message1775 = decryptString("");

	public static String message1777 = decryptString("");

	public static String message1778 = decryptString("");

	public static String message1779 = decryptString("");

	public static String message1780 = decryptString("");

	public static String message1781 = decryptString("");

	public static String message1782 = decryptString("");

	public static String message1783 = decryptString("");

	public static String message1784 = decryptString("");

	public static String message1785 = decryptString("");

	public static String message1786 = decryptString("");

	public static String message1787 = decryptString("");

	public static String message1788 = decryptString("");

	public static String message1789 = decryptString("");

	public static String message1790 = decryptString("");

	public static String message1791 = decryptString("");

	public static String message1792 = decryptString("");

	public static String message1793 = decryptString("");

	public static String message1794 = decryptString("");

	public static String message1795 = decryptString("");

	public static String message1796 = decryptString("");

	public static String message1797 = decryptString("");

	public static String message1798 = decryptString("");

	public static String message1799 = decryptString("");

	public static String message1800 = decryptString("");

	public static String message1801 = decryptString("");

	public static String message1802 = decryptString("");

	public static String message1803 = decryptString("");

	public static String message1804 = decryptString("");

	public static String message1805 = decryptString("");

	public static String message1806 = decryptString("");

	public static String message1807 = decryptString("");

	public static String message1808 = decryptString("");

	public static String message1809 = decryptString("");

	public static String message1810 = decryptString("");

	public static String message1811 = decryptString("");

// Message strings for numbered errors and COM HRESULT codes
	public static String _1812L = decryptString("");
	/**
	 * Any of these texts passed to translate is parsed by MessageFormat, where a single apostrophe
	 * opens a quoted section. A pattern such as can't open {0} drops the apostrophe and prints {0}
	 * literally. Apostrophes in translated text must therefore be doubled, as in can''t.
	 */
	public static String _1813L = decryptString("");
	public static String _1814L = decryptString("");
	public static String _1815L = decryptString("");
	public static String _1816L = decryptString("");
	public static String _1817L = decryptString("");
	public static String _1818L = decryptString("");
	public static String _1819L = decryptString("");
	public static String _1820L = decryptString("");
	public static String _1821L = decryptString("");
	public static String _1822L = decryptString("");
	public static String _1823L = decryptString("");
	public static String _1824L = decryptString("");
	public static String _1825L = decryptString("");
	public static String _1826L = decryptString("");
	public static String _1827L = decryptString("");
	public static String _1828L = decryptString("");
	public static String _1829L = decryptString("");
	public static String _1830L = decryptString("");
	public static String _1831L = decryptString("");
	public static String _1832L = decryptString("");
	public static String _1898L = decryptString("");
       public static String _1899L = decryptString("");
       public static String _1900L = decryptString("");
       public static String _1901L = decryptString("");
       public static String _1902L = decryptString("");
       public static String _1903L = decryptString("");
       public static String _1904L = decryptString("");
       public static String _1905L = decryptString("");
       public static String _1906L = decryptString("");
       public static String _1907L = decryptString("");
       public static String _1908L = decryptString("");
       public static String _1909L = decryptString("");
       public static String _1910L = decryptString("");
       public static String _1911L = decryptString("");
       public static String _1912L = decryptString("");
       public static String _1913L = decryptString("");
	public static String _6118L = decryptString("");

     /**
      * Identifiers in this run put eight hex digits between _0X and L, with letters in upper case.
      * Java identifiers are case-sensitive, so a key built as _0x8000ffffL would not name this
      * field, and the translation pass would never offer the lower-case form.
      */
     public static String _0X8000FFFFL = decryptString("");
    public static String _0X80004001L = decryptString("");
    public static String _0X8007000EL = decryptString("");
    public static String _0X80070057L = decryptString("");
    public static String _0X80004002L = decryptString("");
    public static String _0X80004003L = decryptString("");
    public static String _0X80070006L = decryptString("");
    public static String _0X80004004L = decryptString("");
    public static String _0X80004005L = decryptString("");
    public static String _0X80070005L = decryptString("");
    public static String _0X80000001L = decryptString("");
    public static String _0X80000002L = decryptString("");
    public static String _0X80000003L = decryptString("");
    public static String _0X80000004L = decryptString("");
    public static String _0X80000005L = decryptString("");
    public static String _0X80000006L = decryptString("");
    public static String _0X80000007L = decryptString("");
    public static String _0X80000008L = decryptString("");
    public static String _0X80000009L = decryptString("");
    public static String _0X8000000AL = decryptString("");
    public static String _0X80004006L = decryptString("");
    public static String _0X80004007L = decryptString("");
    public static String _0X80004008L = decryptString("");
    public static String _0X80004009L = decryptString("");
    public static String _0X8000400AL = decryptString("");
    public static String _0X8000400BL = decryptString("");
    public static String _0X8000400CL = decryptString("");
    public static String _0X8000400DL = decryptString("");
    public static String _0X8000400EL = decryptString("");
    public static String _0X8000400FL = decryptString("");
    public static String _0X80004010L = decryptString("");
    public static String _0X80004011L = decryptString("");
    public static String _0X80004012L = decryptString("");
    public static String _0X80004013L = decryptString("");
    public static String _0X80004014L = decryptString("");
    public static String _0X80004015L = decryptString("");
    public static String _0X80004016L = decryptString("");
    public static String _0X80004017L = decryptString("");
    public static String _0X80004018L = decryptString("");
    public static String _0X80004019L = decryptString("");
    public static String _0X8000401AL = decryptString("");
    public static String _0X8000401BL = decryptString("");
    public static String _0X8000401CL = decryptString("");
    public static String _0X8000401DL = decryptString("");
    public static String _0X8000401EL = decryptString("");
    public static String _0X8000401FL = decryptString("");
    public static String _0X80004020L = decryptString("");
    public static String _0X80004021L = decryptString("");
    public static String _0X80040000L = decryptString("");
    public static String _0X80040001L = decryptString("");
    public static String _0X80040002L = decryptString("");
    public static String _0X80040003L = decryptString("");
    public static String _0X80040004L = decryptString("");
    public static String _0X80040005L = decryptString("");
    public static String _0X80040006L = decryptString("");
    public static String _0X80040007L = decryptString("");
    public static String _0X80040008L = decryptString("");
    public static String _0X80040009L = decryptString("");
    public static String _0X8004000AL = decryptString("");
    public static String _0X8004000BL = decryptString("");
    public static String _0X8004000CL = decryptString("");
    public static String _0X8004000DL = decryptString("");
    public static String _0X8004000EL = decryptString("");
    public static String _0X8004000FL = decryptString("");
    public static String _0X80040010L = decryptString("");
    public static String _0X80040011L = decryptString("");
    public static String _0X80040012L = decryptString("");
    public static String _0X80040064L = decryptString("");
    public static String _0X80040065L = decryptString("");
    public static String _0X80040066L = decryptString("");
    public static String _0X80040067L = decryptString("");
    public static String _0X80040068L = decryptString("");
    public static String _0X80040069L = decryptString("");
    public static String _0X8004006AL = decryptString("");
    public static String _0X8004006BL = decryptString("");
    public static String _0X8004006CL = decryptString("");
    public static String _0X8004006DL = decryptString("");
    public static String _0X80040110L = decryptString("");
    public static String _0X80040111L = decryptString("");
    public static String _0X80040140L = decryptString("");
    public static String _0X80040150L = decryptString("");
    public static String _0X80040151L = decryptString("");
    public static String _0X80040152L = decryptString("");
    public static String _0X80040153L = decryptString("");
    public static String _0X80040154L = decryptString("");
    public static String _0X80040155L = decryptString("");
    public static String _0X80040170L = decryptString("");
    public static String _0X80040180L = decryptString("");
    public static String _0X80040181L = decryptString("");
    public static String _0X800401A0L = decryptString("");
    public static String _0X800401A1L = decryptString("");
    public static String _0X800401C0L = decryptString("");
    public static String _0X800401C1L = decryptString("");
    public static String _0X800401C2L = decryptString("");
    public static String _0X800401C3L = decryptString("");

// Message texts for COM error codes; each field is named after its HRESULT and decoded by decryptString.
	public static String _0X800401C4L = decryptString("");
	public static String _0X800401C5L = decryptString("");
	public static String _0X800401D0L = decryptString("");
	public static String _0X800401D1L = decryptString("");
	public static String _0X800401D2L = decryptString("");
	public static String _0X800401D3L = decryptString("");
	public static String _0X800401D4L = decryptString("");
	public static String _0X800401E0L = decryptString("");
	public static String _0X800401E1L = decryptString("");
	public static String _0X800401E2L = decryptString("");
	public static String _0X800401E3L = decryptString("");
	public static String _0X800401E4L = decryptString("");
	public static String _0X800401E5L = decryptString("");
	public static String _0X800401E6L = decryptString("");
	public static String _0X800401E7L = decryptString("");
	public static String _0X800401E8L = decryptString("");
	public static String _0X800401E9L = decryptString("");
	public static String _0X800401EAL = decryptString("");
	public static String _0X800401EBL = decryptString("");
	public static String _0X800401ECL = decryptString("");
	public static String _0X800401EDL = decryptString("");
	public static String _0X800401EEL = decryptString("");
	public static String _0X800401EFL = decryptString("");
	public static String _0X800401F0L = decryptString("");
	public static String _0X800401F1L = decryptString("");
	public static String _0X800401F2L = decryptString("");
	public static String _0X800401F3L = decryptString("");
	public static String _0X800401F4L = decryptString("");
	public static String _0X800401F5L = decryptString("");
	public static String _0X800401F6L = decryptString("");
	public static String _0X800401F7L = decryptString("");
	public static String _0X800401F8L = decryptString("");
	public static String _0X800401F9L = decryptString("");
	public static String _0X800401FAL = decryptString("");
	public static String _0X800401FBL = decryptString("");
	public static String _0X800401FCL = decryptString("");
	public static String _0X800401FDL = decryptString("");
	public static String _0X800401FEL = decryptString("");
	public static String _0X800401FFL = decryptString("");
	/**
	 * Leading zeros are part of the identifier: the key for this field is _0X00040000L, with all
	 * eight digits, and a key built without the zeros names no field.
	 */
	public static String _0X00040000L = decryptString("");
	public static String _0X00040001L = decryptString("");
	public static String _0X00040002L = decryptString("");
	public static String _0X00040100L = decryptString("");
	public static String _0X00040101L = decryptString("");
	public static String _0X00040102L = decryptString("");
	public static String _0X00040130L = decryptString("");
	public static String _0X00040140L = decryptString("");
	public static String _0X00040170L = decryptString("");
	public static String _0X00040171L = decryptString("");
	public static String _0X00040172L = decryptString("");
	public static String _0X00040180L = decryptString("");
	public static String _0X00040181L = decryptString("");
	public static String _0X00040182L = decryptString("");
	public static String _0X000401A0L = decryptString("");
	public static String _0X000401C0L = decryptString("");
	public static String _0X000401E2L = decryptString("");
	public static String _0X000401E4L = decryptString("");
	public static String _0X000401E5L = decryptString("");
	public static String _0X000401E6L = decryptString("");
	public static String _0X000401E7L = decryptString("");
	public static String _0X80080001L = decryptString("");
	public static String _0X80080002L = decryptString("");
	public static String _0X80080003L = decryptString("");
	public static String _0X80080004L = decryptString("");
	public static String _0X80080005L = decryptString("");
	public static String _0X80080006L = decryptString("");
	public static String _0X80080007L = decryptString("");
	public static String _0X80080008L = decryptString("");
	public static String _0X80080009L = decryptString("");
	public static String _0X80080010L = decryptString("");
	public static String _0X80080011L = decryptString("");
	public static String _0X00080012L = decryptString("");
	public static String _0X80020001L = decryptString("");
	public static String _0X80020003L = decryptString("");
	public static String _0X80020004L = decryptString("");
	public static String _0X80020005L = decryptString("");
	public static String _0X80020006L = decryptString("");
	public static String _0X80020007L = decryptString("");
	public static String _0X80020008L = decryptString("");
	public static String _0X80020009L = decryptString("");
	public static String _0X8002000AL = decryptString("");
	public static String _0X8002000BL = decryptString("");
	public static String _0X8002000CL = decryptString("");
	public static String _0X8002000DL = decryptString("");
	public static String _0X8002000EL = decryptString("");
	public static String _0X8002000FL = decryptString("");
	public static String _0X80020010L = decryptString("");
	public static String _0X80020011L = decryptString("");
	public static String _0X80028016L = decryptString("");
	public static String _0X80028018L = decryptString("");
	public static String _0X80028019L = decryptString("");
	public static String _0X8002801CL = decryptString("");
	public static String _0X8002801DL = decryptString("");
	public static String _0X80028027L = decryptString("");
	public static String _0X80028028L = decryptString("");
	public static String _0X80028029L = decryptString("");
	public static String _0X8002802AL = decryptString("");
	public static String _0X8002802BL = decryptString("");
	public static String _0X8002802CL = decryptString("");
	public static String _0X8002802DL = decryptString("");
	public static String _0X8002802EL = decryptString("");
	public static String _0X8002802FL = decryptString("");
	public static String _0X800288BDL = decryptString("");
	public static String _0X800288C5L = decryptString("");
	public static String _0X800288C6L = decryptString("");
	public static String _0X800288CFL = decryptString("");
	public static String _0X80028CA0L = decryptString("");
	public static String _0X80028CA1L = decryptString("");
	public static String _0X80028CA2L = decryptString("");
	public static String _0X80028CA3L = decryptString("");
	public static String _0X80029C4AL = decryptString("");
	public static String _0X80029C83L = decryptString("");
	public static String _0X80029C84L = decryptString("");
	public static String _0X80010001L = decryptString("");
	public static String _0X80010002L = decryptString("");
	public static String _0X80010003L = decryptString("");
	public static String _0X80010004L = decryptString("");
	public static String _0X80010005L = decryptString("");
	public static String _0X80010006L = decryptString("");
	public static String _0X80010007L = decryptString("");
	public static String _0X80010008L = decryptString("");
	public static String _0X80010009L = decryptString("");
	public static String _0X8001000AL = decryptString("");
	public static String _0X8001000BL = decryptString("");
	public static String _0X8001000CL = decryptString("");
	public static String _0X8001000DL = decryptString("");
	public static String _0X8001000EL = decryptString("");
	public static String _0X8001000FL = decryptString("");
	public static String _0X80010010L = decryptString("");
	public static String _0X80010011L = decryptString("");
	public static String _0X80010012L = decryptString("");
	public static String _0X80010100L = decryptString("");
	public static String _0X80010101L = decryptString("");
	public static String _0X80010102L = decryptString("");
	public static String _0X80010103L = decryptString("");
	public static String _0X80010104L = decryptString("");
	public static String _0X80010105L = decryptString("");
	public static String _0X80010106L = decryptString("");
	public static String _0X80010107L = decryptString("");
	public static String _0X80010108L = decryptString("");
	public static String _0X80010109L = decryptString("");


// Message constants, each produced by decryptString when the class loads.

	public static String _0X8001010AL = decryptString("");
	
	/**
	 * Because these fields are public and writable, any class can assign new text at run time. The
	 * translate overloads read whatever value the caller passes in, so such an assignment affects
	 * every message built afterwards.
	 */
	public static String _0X8001010BL = decryptString("");
	
	public static String _0X8001010CL = decryptString("");
	
	public static String _0X8001010DL = decryptString("");
	
	public static String _0X8001010EL = decryptString("");
	
	public static String _0X8001010FL = decryptString("");
	
	public static String _0X80010110L = decryptString("");
	
	public static String _0X80010111L = decryptString("");
	
	public static String _0X80010112L = decryptString("");
	
	public static String _0X80010113L = decryptString("");
	
	public static String _0X80010114L = decryptString("");
	
	public static String _0X80010115L = decryptString("");
	
	public static String _0X80010116L = decryptString("");
	
	public static String _0X80010117L = decryptString("");
	
	public static String _0X80010118L = decryptString("");
	
	public static String _0X80010119L = decryptString("");
	
	public static String _0X8001011AL = decryptString("");
	
	public static String _0X8001011BL = decryptString("");
	
	public static String _0X8001011CL = decryptString("");
	
	public static String _0X8001011DL = decryptString("");
	
	public static String _0X8001FFFFL = decryptString("");
	
	public static String _0X80090001L = decryptString("");
	
	public static String _0X80090002L = decryptString("");
	
	public static String _0X80090003L = decryptString("");
	
	public static String _0X80090004L = decryptString("");
	
	public static String _0X80090005L = decryptString("");
	
	public static String _0X80090006L = decryptString("");
	
	public static String _0X80090007L = decryptString("");
	
	public static String _0X80090008L = decryptString("");
	
	public static String _0X80090009L = decryptString("");
	
	public static String _0X8009000AL = decryptString("");
	
	public static String _0X8009000BL = decryptString("");
	
	public static String _0X8009000CL = decryptString("");
	
	public static String _0X8009000DL = decryptString("");
	
	public static String _0X8009000EL = decryptString("");
	
	public static String _0X8009000FL = decryptString("");
	
	public static String _0X80090010L = decryptString("");
	
	public static String _0X80090011L = decryptString("");
	
	public static String _0X80090012L = decryptString("");
	
	public static String _0X80090013L = decryptString("");
	
	public static String _0X80090014L = decryptString("");
	
	public static String _0X80090015L = decryptString("");
	
	public static String _0X80090016L = decryptString("");
	
	public static String _0X80090017L = decryptString("");
	
	public static String _0X80090018L = decryptString("");
	
	public static String _0X80090019L = decryptString("");
	
	public static String _0X8009001AL = decryptString("");
	
	public static String _0X8009001BL = decryptString("");
	
	public static String _0X8009001CL = decryptString("");
	
	public static String _0X8009001DL = decryptString("");
	
	public static String _0X8009001EL = decryptString("");
	
	public static String _0X8009001FL = decryptString("");
	
	public static String _0X80090020L = decryptString("");

	public static String _0X80090021L = decryptString("");
	
	/**
	 * decryptString keeps the length of its input, so each text decoded here has exactly as many
	 * characters as the literal in its initializer, before any translation replaces it.
	 */
	public static String _0X800B0001L = decryptString("");
	
	public static String _0X800B0002L = decryptString("");
	
	public static String _0X800B0003L = decryptString("");
	
	public static String _0X800B0004L = decryptString("");
	
	public static String _0X800B0005L = decryptString("");
	
	public static String _0X800B0006L = decryptString("");
	
	public static String _0X800B0007L = decryptString("");
	
	public static String _0X800B0008L = decryptString("");
	
	public static String _0X800B0009L = decryptString("");
	
	public static String _0X800B000AL = decryptString("");
	
	public static String _0X800B000BL = decryptString("");
	
	public static String _0X800B0100L = decryptString("");
	
	public static String _0X800B0101L = decryptString("");
	
	public static String _0X800B0102L = decryptString("");
	
	public static String _0X800B0103L = decryptString("");
	
	public static String _0X800B0104L = decryptString("");
	
	public static String _0X800B0105L = decryptString("");
	
	public static String _0X800B0106L = decryptString("");
	
	public static String _0X800B0107L = decryptString("");
	
	public static String _0X800B0108L = decryptString("");
	
	public static String _0X800B0109L = decryptString("");
	
	public static String _0X800B010AL = decryptString("");

	/**
	 * Each field is its own key. Two fields whose decoded texts are identical are still translated
	 * independently, because textOf is called once per field name rather than once per distinct
	 * text.
	 */
	public static String ADVISE_ON_AND_GAVE_EXCEPTION = 
	decryptString("");
	
	public static String AFTER_OBJECT_NOT_FOUND = 
	decryptString("");
	
	public static String ALL_LOCAL_PORTS_ARE_IN_USE = 
	decryptString("");
	
	public static String ARGUMENT_NOT_COM_OBJECT = 
	decryptString("");
	
	public static String ARGUMENT_NOT_REMOTE_OBJECT = 
	decryptString("");	
	
	public static String ARRAYS_OF_TYPE_NOT_SUPPORTED = 
	decryptString("");
	
	public static String ARRAYS_OF_TYPE_NOT_SUPPORTED_ERROR = 
	decryptString("");
	
	public static String ARRAYS_WITH_MORE_THAN_TWO_DIMENSIONS_NOT_SUPPORTED = 
	decryptString("");
	
	public static String ATTEMPT_TO_CONSTRUCT_ARRAY_FROM_NON_ARRAY = 
	decryptString("");
	
	public static String ATTEMPT_TO_CONSTRUCT_VARIANT_ERROR = 
	decryptString("");
	
	public static String ATTEMPT_TO_CONSTRUCT_VARIANT_EXCEPTION = 
	decryptString("");
	
	public static String ATTEMPT_TO_CONVERT_DISPATCH_TO = 
	decryptString("");
	
	public static String ATTEMPT_TO_GET_REF_ON_A_RELEASED_OBJ = 
	decryptString("");
	
	public static String ATTEMPT_TO_INVOKE_METHOD_AFTER_ALL_OBJS_RELEASED = 
	decryptString("");
	
	public static String ATTEMPT_TO_INVOKE_METHOD_AFTER_RELEASED = 
	decryptString("");
	
	public static String ATTEMPT_TO_INVOKE_METHOD_BEFORE_VISIBLE = 
	decryptString("");
	
	public static String ATTEMPT_TO_INVOKE_METHOD_ON_PROPERTY = 
	decryptString("");
	
	public static String ATTEMPT_TO_INVOKE_RPC_ON_A_RELEASED_OBJ = 
	decryptString("");
	
	public static String ATTEMPT_TO_INVOKE_UNSUPPORTED_IDISPATCH_METHOD = 
	decryptString("");
	
	public static String ATTEMPT_TO_MARK_CONNECTION_HANDLER = 
	decryptString("");
	
	public static String ATTEMPT_TO_QUERY_INTERFACE_ON_A_RELEASED_OBJ = 
	decryptString("");
	
	public static String ATTEMPT_TO_RELEASE_ALL_TWICE = 
	decryptString("");
	
	public static String ATTEMPT_TO_RELEASE_A_RELEASED_OBJECT = 
	decryptString("");
	
	public static String ATTEMPT_TO_RELEASE_NON_EXISTENT = 
	decryptString("");
	
	public static String ATTEMPT_TO_RELEASE_TOO_MANY_TIMES = 
	decryptString("");
	
	public static String ATTEMPT_TO_SEND_A_REF_TO_A_RELEASED_OBJ = 
	decryptString("");
	
	public static String ATTEMPT_TO_SET_NATIVE_MODE = 
	decryptString("");
	
	public static String ATTEMPT_TO_UNSUBSCRIBE_FROM_UNKNOWN_LISTENER = 
	decryptString("");


    /**
     * Decoded directly from its own literal rather than built from other fields the way
     * CONFIG_VERSION is, so translating ROOT_VERSION or SB_VERSION does not affect it.
     */
    public static String CONFIG_BANNER = decryptString("");
    
	public static String CANNOT_FIND_PROXY = decryptString("");

		public static String CANNOT_FIND_PROXY_EXCEPTION = decryptString("");

	public static String CANNOT_FIND_OBJECT_PROXY = decryptString("");

	public static String CALL_METHOD_ON_NONEXISTANT_IPID = decryptString("");

	public static String CLEAR_CAUSALITY_ID_AFTER_OUTBOUND_REQUEST_TO = decryptString("");

	public static String ATTEMPT_TO_USE_CONNECTION_HANDLER_NOT_IN_USE = decryptString("");

	public static String COOKIE_NOT_DEFINED = decryptString("");

	public static String EXPECTED_BIND_ACK_BUT_RECEIVED_PDU = decryptString("");

	public static String CANNOT_READ_VT = decryptString("");

	public static String CANNOT_FIND_CLASS_TO_BUILD_RETURNED_ARRAY = decryptString("");

	public static String BEFORE_OBJECT_NOT_FOUND = decryptString("");

	public static String BEFORE_AND_AFTER_OBJECT_CANNOT_BE_SPECIFIED = decryptString("");

	public static String CREATE_INSTANCE_FAILED = decryptString("");

	public static String CANNOT_MAP_MEMID_TO_MEMBER = decryptString("");

	public static String EXPECTED_ACCEPTANCE_BUT_GOT = decryptString("");

	public static String EXPECTED_BIND_BUT_GOT = decryptString("");

	public static String EXPECTED_REQUEST_BUT_GOT = decryptString("");

	public static String EXPECTED_RESPONSE_BUT_GOT = decryptString("");

	public static String CUSTOM_OBJ_REF_RECEIVED_WITH_UNKNOWN_CLSID = decryptString("");

	public static String CANNOT_READ_OBJREFS = decryptString("");

	public static String CAN_ONLY_CONVERT_SINGLE_ELEMENT_STR_TO_CHARACTER = decryptString("");

	public static String CANNOT_CONVERT_FROM_COM_VT_TO = decryptString("");

	public static String ERROR_INITIALISING_NATIVE_AUTH_SERVICES = decryptString("");

	public static String FIND_CONNECTION_POINT_FAILED_ON = decryptString("");

	public static String COM_INTERFACE_NOT_SUPPORTED = decryptString("");

	public static String ELEMENT_IN_DATE_ARRAY_IS_NULL = decryptString("");

	public static String ERROR_CALLING_INITIALIZE_COM = decryptString("");

	public static String CANNOT_FIND_CONTEXT_FOR_IID = decryptString("");

	public static String ERROR_ATTEMPTING_TO_REM_ADD_REF = decryptString("");

	public static String ERROR_READING_CUSTOM_MARSHALLED_IRECORDINFO = decryptString("");

	public static String CANNOT_CREATE_VARIANT_FOR = decryptString("");

	public static String CANNOT_FIND_INTERFACE_DESC_FOR_THUNK = decryptString("");

	public static String ERROR_ACTIVATING = decryptString("");

	public static String EXPECTED_BIND_ACK_BUT_GOT = decryptString("");

	public static String EXPECTED_ALTER_CONTEXT_RESP_BUT_GOT = decryptString("");

	public static String FAILED_TO_RELEASE = decryptString("");

	public static String CANNOT_HANDLE_COM_TYPE = decryptString("");
	
	public static String DO_NOT_KNOW_HOW_TO_MARSHAL = decryptString("");

	public static String CANNOT_GET_LOCAL_HOST_ADDRESSES = decryptString("");

	public static String CANNOT_GET_LOCAL_HOST = decryptString("");

	public static String CANNOT_GENERATE_UUIDS_USING_IP_ADDRESS = decryptString("");

	public static String CONNECTION_POINT_CONTAINER_NOT_DEFINED = decryptString("");

	public static String CANNOT_DISPLAY_THIS_OBJECT = decryptString("");

	public static String EXCEPTION_RELEASING_NATIVE_OBJ_REF = decryptString("");

	public static String EXCEPTION_START_OXID_RESOLVER = decryptString("");

	public static String CANNOT_CONVERT_FROM_COM_IDISPATCH_TO_JAVA_DATE = decryptString("");

	public static String CANNOT_CONVERT_FROM_COM_IDISPATCH_TO_JAVA_BIG_DEC = decryptString("");

	public static String FAILED_TO_GET_DRAWING_SURFACE_INFO = decryptString("");

	public static String CANNOT_RECEIVE_CALLS = decryptString("");

	public static String CANNOT_SUBSCRIBE_TO_EVENTS = decryptString("");

	public static String COM_OBJ_REFERENCE_VIA_IID = decryptString("");

	public static String FIELD_NOT_FOUND_IN_STRUCT_CLASS = decryptString("");

	public static String CANNOT_HANDLE_MULTI_DIMENTIONAL_ARRAYS = decryptString("");

	public static String COM_VERSION_NOT_INITIALIZED = decryptString("");

	public static String FORWARD_DECLARED_ALL_TYPES_DEFINED = decryptString("");

	public static String ERROR_USING_INTROSPECTION_ON = decryptString("");

	public static String ERROR_GETTING_PARAMETERS = decryptString("");

	public static String CANNOT_CREATE_INTERNAL_LOG_FILE = decryptString("");

	public static String CANNOT_CREATE_LOG_FILE = decryptString("");

	public static String CANNOT_SEND_WITH = decryptString("");

	public static String CANNOT_READ_OBJREFS_LOG_MESSAGE = decryptString("");

	public static String FAILED_TO_CONNECT_TO_HOST = decryptString("");
	public static String CANNOT_USE_COM_OBJS = decryptString("");

	public static String DELIBERATE_EXCEPTION_TO_PRINT_STACK_TRACE = decryptString("");

	public static String CANNOT_GET_JVM_VERSION_INFO = decryptString("");

	public static String GET_NONEXISTENT_PORT_FROM_STRING_BINDING = decryptString("");

	public static String EXPECTED_ALTER_CONTEXT_RESP_BUT_GOT_WHEN_CHANGING_CONTEXT = decryptString("");

	public static String CANNOT_HANDLE_GETTING_VARIANT_EXCEPTION = decryptString("");

	public static String CANNOT_HANDLE_GETTING_VARIANT_ERROR = decryptString("");

	public static String FAILED_TO_INITIALIZE_NATIVE_CODE_LIBRARY = decryptString("");

	public static String FAILED_TO_LOAD_NATIVE_AUTH_LIBRARY = decryptString("");

	public static String FAILED_TO_INITIALIZE_NATIVE_CODE_INVOCATION = decryptString("");

	public static String ATTEMPT_TO_USE_ACTIVEX_IN_NON_NATIVE_MODE = decryptString("");

	public static String CANNOT_USE_NATIVE_CODE_AS_INIT_FAILED = decryptString("");

	public static String ERROR_RELEASING_BATCHED_OBJ_REFS = decryptString("");

	public static String EXPECTED_RESULT_EQUAL_TO_ONE_BUT_GOT = decryptString("");

	public static String DCOM_TO_REMOTE_OBJ_DISCONNECTED_IN_SEND = decryptString("");

	public static String ERROR_RELEASING_ALL_OBJ_REFS = decryptString("");

	public static String ERROR_CLOSING_ALL_CONNECTIONS = decryptString("");

	public static String EXCEPTION_INVOKING_MEMBER = decryptString("");
	public static String DCOM_TO_REMOTE_OBJ_DISCONNECTED_IN_WAIT_FOR_RESPONSE = decryptString("");

	public static String DCOM_TO_REMOTE_OBJ_DISCONNECTED_IN_WAIT_FOR_RESPONSE_2 = decryptString("");

	public static String COM_VERSION_NOT_INITIALIZED_IN_RPC = decryptString("");

	public static String ERROR_PERFORMING_INITIAL_COMPLEX_PING = decryptString("");

	public static String ERROR_PERFORMING_SUBSEQUENT_COMPLEX_PING = decryptString("");

	public static String ERROR_PERFORMING_SIMPLE_PING = decryptString("");

	public static String DOMAIN_USER_PASSWORD_INCORRECT = decryptString("");

	public static String DELIBERATE_EXCEPTION = decryptString("");

	public static String CONNECTION_LISTENER_REJECTED_CONNECTION = decryptString("");

	public static String CREATE_INSTANCE_EXCEPTION = decryptString("");


	/**
	 * Whether one of these texts needs arguments is decided only by the {n} placeholders inside
	 * it. translate prints a placeholder whose index has no matching argument as written, so
	 * passing too few arguments leaves visible braces in the output rather than throwing.
	 */
	public static String HOST_NAME_AND_PORT_NUMBER_MISSING = decryptString("");
	public static String HOST_UNRECOGNIZED = decryptString("");
	public static String ICONNECTION_POINT_CONTAINER_FIND_CONNECTION_POINT_FAILED = decryptString("");
	public static String ICONNECTION_POINT_CONTAINER_METHOD_NOT_IMPLEMENTED = decryptString("");
	public static String ICONNECTION_POINT_METHOD_NOT_IMPLEMENTED = decryptString("");
	public static String IDISPATCH_GET_IDS_OF_NAMES_NAMED_PARAMETERS_NOT_SUPPORTED = decryptString("");
	public static String IDISPATCH_GET_IDS_OF_NAMES_UNKNOWN_MEMBER = decryptString("");
	public static String IDISPATCH_INVOKE_ATTEMPT_ON_INVALID_MEMID = decryptString("");
	public static String IDISPATCH_INVOKE_ERROR_IN_RESPONSE = decryptString("");
	public static String IDISPATCH_INVOKE_FOR_AN_EVENT = decryptString("");
	public static String IDISPATCH_INVOKE_GOT_ATTEMPT_TO_INVOKE_MEMBER = decryptString("");
	public static String IDISPATCH_INVOKE_MEMBER_NOT_FOUND = decryptString("");
	public static String IDISPATCH_INVOKE_NO_MEMBER_WITH_ID = decryptString("");
	public static String IENUM_CONNECTION_POINTS_METHOD_NOT_IMPLEMENTED = decryptString("");
	public static String IF_JAVA_VER_1_4_PUT_JRE_BIN_ON_SYS_PATH = decryptString("");
	public static String IOXID_RESOLVER_METHOD_NOT_IMPLEMENTED = decryptString("");
	public static String IOXID_RESOLVER_NO_DUAL_STRING_ARRAY = decryptString("");
	public static String IREM_UNKNOWN_IID_NOT_SUPPORTED = decryptString("");
	public static String IREM_UNKNOWN_RECEIVED_ON_UNKNOWN_IPID = decryptString("");
	public static String IREM_UNKNOWN_REQUEST_RECEIVED_ON_UNKNOWN_IPID = decryptString("");
	public static String ISUPPORT_ERROR_INFO_METHOD_NOT_IMPLEMENTED = decryptString("");
	public static String ITYPE_INFO_METHOD_NOT_IMPLEMENTED = decryptString("");
	public static String INCOMPATIBLE_VERSIONS_FOR_DISPATCH = decryptString("");
	public static String INITIALIZE_FAILED = decryptString("");
	public static String INITIALIZING_AUTH_EXCEPTION = decryptString("");
	public static String INSTANCIATE_CLASS_IN_UNREGISTERED_JVM = decryptString("");
	public static String INTERFACE_DESC_EXCEPTION = decryptString("");
	public static String INTERFACE_DESC_ERROR_RESOLVING_TARGET_CLASS = decryptString("");
	public static String INTERFACE_DESC_ERROR_RESOLVING_WRAPPER_CLASS = decryptString("");
	public static String INTERFACE_DESC_INTERNAL_ERROR = decryptString("");
	public static String INTERFACE_IS_NULL = decryptString("");
	public static String INTERFACE_NOT_SUPPORTED = decryptString("");
	public static String INTERNAL_ERROR_ON = decryptString("");
	public static String INTERNAL_VERSION = decryptString("");
	public static String INVALID_LICENSE = decryptString("");
	public static String INVALID_NAME = decryptString("");
	public static String INVALID_RESPONSE_TO_NEGOTIATE_REQUEST = decryptString("");
	public static String INVALID_USE_OF_NULL_AUTH = decryptString("");
	public static String INVOKE = decryptString("");
	public static String INVOKING_METHOD_ON_OBJECT_OF_TYPE = decryptString("");
	public static String IO_EXCEPTION_READING_FROM_SOCKET = decryptString("");
	public static String IS = decryptString("");
	public static String JAVA_CLASS_NOT_SPECIFIED = decryptString("");
	public static String KEY_CANNOT_BE_SPECIFIED = decryptString("");
	public static String LICENSE = decryptString("");
	public static String LOG_IMMEDIATELY_INVALID_LOG_LEVEL = decryptString("");
	public static String MARSHALLER_CANNOT_GET_FIELD = decryptString("");
	public static String MARSHALLER_CANNOT_SET_FIELD = decryptString("");
	public static String MARSHALLER_CANNOT_SET_VALUE = decryptString("");
	public static String METHOD_CANNOT_USE_IN_DCOM_MODE = decryptString("");
	public static String MISMATCH_GETTING_VT = decryptString("");
	public static String MISMATCH_GETTING_VT_VARIANT = decryptString("");
	public static String MULTI_DIMENSIONAL_ARRAYS_NOT_SUPPORTED = decryptString("");
	public static String NATIVE_OBJECT_REF_VIA_IID = decryptString("");
	public static String NBT_SESSION_REQUEST_FAILED = decryptString("");
	public static String NEGOTIATE_REQUEST_FAILED = decryptString("");
	public static String NO_AUTHENTICATION = decryptString("");
	public static String NON_DISPATCH_METHOD_INVOKED = decryptString("");
	public static String NON_REQUEST_PDU_RECEIVED_IN_CONNECTION_SERVER = decryptString("");
	public static String NO_PPCP_IN_RESPONSE = decryptString("");
	public static String NO_PPCP_IN_RESPONSE_TO_ENUM_CONNECTION_POINTS = decryptString("");
	public static String NO_PPCP_IN_RESPONSE_TO_FIND_CONNECTION_POINT = decryptString("");
	public static String NO_PPCP_IN_RESPONSE_TO_FIND_CONNECTION_POINT_TEXT = decryptString("");
	public static String NO_QI_RESULT = decryptString("");
	public static String NO_QI_RESULTS_IN_RESPONSE = decryptString("");
	public static String NO_SUCH_METHOD = decryptString("");
	public static String NO_SUCH_PROPERTY = decryptString("");
	public static String NOT_ENOUGH_DATA_IN_PDU = decryptString("");
	public static String OBJECT_EXPORTER_IPID_IS = decryptString("");
	public static String OBJECT_IS_NOT_REMOTE_OBJECT = decryptString("");
	public static String OBJECT_NOT_FOUND = decryptString("");
	public static String OBJECT_TO_RELEASE_IS_NOT_REMOTE_OBJECT = decryptString("");
	public static String OBJ_REF_MEOW_NOT_FOUND = decryptString("");
	public static String OBJREF_SIG_NOT_FOUND = decryptString("");
	public static String PARAMETER_IS_NULL = decryptString("");
	public static String PARAMETER_MUST_BE_ONE_ELEMENT_ARRAY = decryptString("");
	public static String PARAMETER_MUST_BE_SINGLE_ELEMENT_ARRAY = decryptString("");
	public static String PARAMETER_NOT_A_NUMBER = decryptString("");
	public static String PARAMETER_SHOULD_NOT_BE_NULL = decryptString("");
	public static String PASSING_VARIANTS_BY_REF_NOT_SUPPORTED = decryptString("");
	public static String PASSING_VARIANTS_BY_REF_NOT_SUPPORTED_WITH_VT = decryptString("");
	public static String PDU_FRAGMENT_SMALLER_THAN_STANDARD_RPC_HEADER = decryptString("");
	public static String PDU_HEADER_LARGER_THAN_BODY = decryptString("");
	public static String PING_CHECKER_HAS_DIED = decryptString("");
  

    public static  String PRODUCT_NAME=decryptString("");
    public static  String PRODUCT_VERSION_IS=decryptString("");
    public static  String PROXY_NOT_FOUND_OR_NOT_CREATED=decryptString("");
    public static  String RECEIVED_ORPC_REQUEST_ON_UNKNOWN_IPID=decryptString("");
    public static  String RECEIVED_A_REQUEST_WITH_NO_IPID=decryptString("");
    public static  String RECEIVED_ATTEMPT_TO_INVOKE_IREM_UNKNOWN_METHOD=decryptString("");
    public static  String RECEIVED_ON=decryptString("");
    public static  String REDUCED_LOGGING=decryptString("");
    public static  String RELEASER_GOT_EXCEPTION=decryptString("");
    public static  String REM_OBJECT_EXPORTER_TO_STRING=decryptString("");
    public static  String REMOTE_COM_OBJECT_NOT_SUPPORT_ICONNECTION_POINT_CONTAINER=decryptString("");
    public static  String REM_OXID_RESOLVER_TO_STRING=decryptString("");
    public static  String REQUEST_HANDLER_THREAD_CREATED_FOR_CID=decryptString("");
    public static  String REQUEST_RECEIVED_FOR_UNKNOWN_OXID=decryptString("");
    public static  String REQUEST_RECEIVED_ON_UNKNOWN_SET=decryptString("");
    public static  String REQUEST_RECEIVED_ON_UNKNOWN_SET_CREATING_IT=decryptString("");
    public static  String RESPONSE_FROM_REM_QUERY_INTERFACE_FOR_IID=decryptString("");
    public static  String RESPONSE_LENGTH_WAS_NOT_ONE=decryptString("");
    public static  String RESPONSE_STATUS_NOT_OK=decryptString("");
    public static  String RPC_BIND_ERROR=decryptString("");
    public static  String RPC_BIND_PROTOCOL_ERROR=decryptString("");
    public static  String RPC_CONNECTION_HANDLER_SEND_FAILED=decryptString("");
    public static  String RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_FAILED=decryptString("");
    public static  String RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_FAILED_UNEXPECTED=decryptString("");
    public static  String RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_2_FAILED=decryptString("");
    public static  String RPC_EXPECTED_BIND_BUT_GOT=decryptString("");
    public static  String RPC_FAULT_RECEIVED=decryptString("");
    public static  String RPC_PROTOCOL_ERROR=decryptString("");
    public static  String SANITY_CHECK_ON_AUTH_TYPE_FAILED=decryptString("");
    public static  String SECURITY_EXCEPTION_OPENING_SOCKET=decryptString("");
    public static  String SECURITY_EXCEPTION_WHILE_TRYING_TO_LISTEN_ON_A_PORT=decryptString("");
    public static  String SENDING_ARRAYS_OF_TYPE_NOT_SUPPORTED_ERROR=decryptString("");
    public static  String SENDING_ARRAYS_OF_TYPE_NOT_SUPPORTED_EXCEPTION=decryptString("");
    public static  String SIZE_EXCEEDED_COM_DECIMALS_MAX_SIZE=decryptString("");
    public static  String STRUCTURE_NULL_ON_SECOND_PASS=decryptString("");
    public static  String TARGET_NOT_INTERFACE_DESC_TARGET_CLASS=decryptString("");
    public static  String TERMINATING_WITH_EXCEPTION=decryptString("");
    public static  String THREW_NULL_POINTER_EXCEPTION=decryptString("");
    public static  String THREW_NULL_POINTER_EXCEPTION_WAIT_AND_RETRY=decryptString("");
    public static  String TKIND_NOT_SUPPORTED=decryptString("");
    public static  String TOO_MANY_DIMENSIONS=decryptString("");
    public static  String TOO_MANY_SECURITY_BINDINGS=decryptString("");
    public static  String TOO_MANY_STRING_BINDINGS=decryptString("");
    public static  String TRACK_OBJECTS_IN_CURRENT_THREAD_NOT_CALLED=decryptString("");
    public static  String TWO_DIMENSIONAL_ARRAYS_OF_TYPE_NOT_SUPPORTED=decryptString("");
    public static  String UNABLE_TO_CREATE_LOG_FILE=decryptString("");
    public static  String UNABLE_TO_ESTABLISH_PURE_AUTH=decryptString("");
    public static  String UNABLE_TO_ESTABLISH_RPC_CONNECTION=decryptString("");
    public static  String UNABLE_TO_ESTABLISH_RPC_CONNECTION_TO_DCOM_SCM=decryptString("");
    public static  String UNABLE_TO_RECEIVE_CALLS=decryptString("");
    public static  String UNADVISE_ON_AND_GAVE_ERROR=decryptString("");
    public static  String UNCLAIMED_POINTER_IDS=decryptString("");
    public static  String UNEXPECTED=decryptString("");
    public static  String UNEXPECTED_ERROR_AT_STAGE=decryptString("");
    public static  String UNEXPECTED_ERROR_INVOKING=decryptString("");
    public static  String UNEXPECTED_IO_EXCEPTION_WHILE_HANDLING_A_REQUEST=decryptString("");
    public static  String UNEXPECTED_INVOKING=decryptString("");
    public static  String UNEXPECTED_MESSAGE_TYPE_IN_SPDU=decryptString("");
    public static  String UNEXPECTED_USING=decryptString("");
    public static  String UNEXPECTED_USING_AND_CHECK_IF_COMPILED=decryptString("");
    public static  String UNHANDLED_ENUM_CONNECTION_POINTS_CALL=decryptString("");
    public static  String UNIMPLEMENTED=decryptString("");
    public static  String UNIMPLEMENTED_INVOCATION=decryptString("");
    public static  String UNKNOWN_ALIGNMENT_FOR=decryptString("");
    public static  String UNKNOWN_COM_INTERFACE=decryptString("");
    public static  String UNKNOWN_STRUCT_CLASS=decryptString("");
    public static  String UNKNOWN_STRUCT_UUID=decryptString("");
    public static  String UNREFERENCED_NOTIFIER_CHECKER_HAS_DIED=decryptString("");
    public static  String UNREFERENCED_NOTIFIER_GOT_EXCEPTION=decryptString("");
    public static  String VARIANT_NOT_SUPPORTED=decryptString("");
    public static  String VARIANT_NOT_SUPPORTED_FOR_PARAMETER=decryptString("");
    public static  String WRAPPER_AROUND=decryptString("");
    /**
     * Last decoded field before the static blocks. Field initializers and static blocks run in
     * textual order, so a String field added below the blocks would still be null when the
     * translation pass reads it (if that pass walks this class). The instanceof check would then
     * skip it, and it would keep its initializer's value untranslated.
     */
    public static  String EXECUTOR_UNEXPECTED_ERROR=decryptString("");

	/**
	 * Null until the first static block runs, and it stays null if Manager.get returns null, in
	 * which case the translation pass does nothing. It has no initializer, so nothing later in
	 * textual order resets it after that block assigns it.
	 */
	private static  Translate translator;
    /**
     * Cache for the second class passed to Manager.get. It is filled in the first static block the
     * same way as resourceClass and is likewise null until then.
     */
    static Class managerClass;

    /**
     * Runs only after every field initializer above has finished, since static initializers
     * execute in textual order. It is the first of two blocks, and the second depends on the
     * translator this one sets.
     */
    static
    {
        // Arguments are evaluated left to right, so resourceClass is loaded, or reused if already
        // set, before managerClass. A failed load throws NoClassDefFoundError before Manager.get
        // is reached, and because that is an Error it leaves class initialization as is instead of
        // being wrapped in ExceptionInInitializerError. A null result casts cleanly and leaves
        // translator null. Any object that is not a Translate raises ClassCastException here.
        translator = (Translate) Manager.get(resourceClass==null?(resourceClass=loadClass(decryptString(""))):resourceClass , managerClass == null ? managerClass = loadClass(decryptString("")) : managerClass);
    }

// Replace every String field of this class with its translated text
static 
{
	// Without a translator every field keeps the value its initializer gave it.
	if ( translator != null )
	{
		// Covers the whole walk: any Exception from reflection or from textOf stops it and reaches
		// the catch, while Errors pass straight through.
		try
		{
			// resourceClass was cached by the previous block, so the same Class object is walked
			// here. getDeclaredFields covers every field declared in that class whatever its
			// modifiers, including non-String and instance fields, but not inherited ones.
			Field [] resourceMessageFields = resourceClass == null ? (resourceClass = loadClass(decryptString(""))).getDeclaredFields() : resourceClass.getDeclaredFields();
			for (int i = 0; i < resourceMessageFields.length; )
			{
				// The field's simple name is the lookup key, so the key does not depend on the
				// field's value, and two fields with equal text get separate lookups.
				String fieldName = resourceMessageFields[i].getName();
				// Passing null as the receiver works for static fields. An instance field would
				// make Field.get throw NullPointerException, and a field this class may not access
				// would throw IllegalAccessException; either one ends in the catch below.
				Object entry = resourceMessageFields[i].get(null);
				// Fields holding non-String objects, such as Class or Translate references, and
				// String fields whose value is null fail this test and are left as they are.
				if ( entry instanceof String )
				{
					String message = (String) entry;
					// The current text goes along with the key, and whatever textOf returns, even
					// null, becomes the field's new value. Writing to a static final field here
					// would throw IllegalAccessException.
					resourceMessageFields[i].set(null, translator.textOf(fieldName,  message));
				}
                // The counter advances only after a field is fully handled. If one field throws,
                // the fields already visited keep their translated text, the rest keep their
                // earlier text, and the class then fails to initialize anyway.
                i++;
			}
		}
		catch( Exception e )
		{
			// A RuntimeException thrown from a static initializer reaches the code that triggered
			// loading as ExceptionInInitializerError, and every later use of the class gets
			// NoClassDefFoundError. The message joins INTERNAL_ERROR_TRANSLATING, possibly already
			// replaced by translated text if it was visited before the failure, with the
			// exception's toString.
			throw new RuntimeException(INTERNAL_ERROR_TRANSLATING + e );
		}
	}
}


	/**
	 * Formats message as a MessageFormat pattern with arg1 as argument 0. Example: translate("Port
	 * {0} in use", new Integer(1234)) gives Port 1,234 in use under an English default locale,
	 * because Numbers go through the locale's number format. A String argument is inserted
	 * unchanged, and a null argument prints as null.
	 */
	public static  String translate(String message, Object arg1 ){
		try {
			// A one-element array, so arg1 fills only {0}. When the caller's argument has static
			// type Object, even an array value lands here and is formatted as one argument through
			// its toString.
			Object[] arguments = {arg1};
			    return  MessageFormat.format(message, arguments);
			} catch ( Exception any ) {
			    // Retries with a one-element String array in place of arg1. If message itself is
			    // null or not a valid pattern, this second call throws as well, and that exception
			    // leaves the method.
			    return  MessageFormat.format(message, new String[]{""});//Ensure that something goes out
			}
	}
	
	/**
	 * No catch here, unlike the Object overload, so an invalid pattern throws
	 * IllegalArgumentException to the caller. The boolean is boxed, so a plain {0} prints true or
	 * false.
	 */
	public static  String translate(String message, boolean arg1 ){
		Object[] arguments = {new Boolean(arg1)};
		return  MessageFormat.format(message, arguments);
	}
	/**
	 * The int is boxed to Integer, so a plain {0} uses the locale's number formatting: 1234567
	 * becomes 1,234,567 in an English locale, while {0,number,#} prints 1234567 without grouping.
	 */
	public static  String translate(String message, int arg1 ){
		Object[] arguments = {new Integer(arg1)};
		return  MessageFormat.format(message, arguments);
	}

	/**
	 * arg1 fills {0} and arg2 fills {1}. A pattern may use them in either order, so translated
	 * text can reorder them: the pattern {1} of {0} with 3 and 10 gives 10 of 3.
	 */
	public static  String translate(String message, int arg1, int arg2 ){
		Object[] arguments = {new Integer(arg1), new Integer(arg2)};
		return  MessageFormat.format(message, arguments);
	}

    /**
     * Two Object arguments for {0} and {1}, with no fallback on failure. A placeholder such as {2}
     * is printed as written, because MessageFormat leaves any index beyond the argument array
     * untouched.
     */
    public static  String translate(String message, Object arg1, Object arg2){
			Object[] arguments = {arg1, arg2};
			return  MessageFormat.format(message, arguments);
	}

	/**
	 * The array goes to MessageFormat as is, so element i fills {i}. A null array leaves every
	 * placeholder as written, and a null element prints as null. A call whose argument has static
	 * type Object[] resolves to this overload rather than translate(String, Object).
	 */
	public static  String translate(String message, Object[] arguments){
			return  MessageFormat.format(message, arguments);
	}

	/**
	 * Resolves a class by fully qualified name with Class.forName, which also initializes that
	 * class. The checked ClassNotFoundException becomes NoClassDefFoundError with the same
	 * message, so the static initializers need no try block and catch (Exception) does not
	 * intercept the failure.
	 */
	static Class loadClass(String name){
		try {
			return Class.forName(name);
		} catch ( ClassNotFoundException cnf ) {
			throw new NoClassDefFoundError(cnf.getMessage());
		}
	}

    // XOR each character with a key that repeats every five characters
    private static String decryptString(String str){
		// Works on a new char array, so the argument String is untouched, and the result always
		// has the same length as the input.
		char[] c = str.toCharArray();
		for(int i = 0, l = c.length; i < l; i++){
			// Position modulo 5 picks one of five fixed keys, so positions 0, 5 and 10 share a
			// key, as do 1, 6 and 11. A seven-character input uses the keys for positions 0 to 4,
			// then the ones for 0 and 1 again.
			switch(i % 5){
				case 0:
					// The compound assignment narrows the result back to char. Trace: 'A' (65) at
					// position 0 gives 65 ^ 33 = 96.
					c[i] ^= 33;
					break;
				case 1:
					c[i] ^= 29;
					break;
				case 2:
					// Character literals act as their code values here: 'M' is 77 and 'G' is 71,
					// so this position is XORed with 77 and the next with 71.
					c[i] ^= 'M';
					break;
				case 3:
					c[i] ^= 'G';
					break;
				default:
					// Covers positions 4, 9, 14 and so on. All five keys are below 128, so only
					// the low seven bits of a character can change, and characters outside ASCII
					// keep their upper bits.
					c[i] ^= 57;
			}
		}
		// XOR is its own inverse, so passing the result through this method again returns the
		// original input. Encoding and decoding are the same function.
		return new String(c);
	}

}
