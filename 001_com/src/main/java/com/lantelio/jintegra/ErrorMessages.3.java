package com.lantelio.jintegra;

class ErrorMessages
{
	static Class resourceClass;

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
}
