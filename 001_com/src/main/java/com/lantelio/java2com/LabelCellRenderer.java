/*
 * Renders table header cells with one reused panel: getTableCellRendererComponent stores the
 * column and text on its single bold label and returns itself, and Swing then lays it out and
 * paints it. doLayout centres the label only in the enabled column and otherwise places it at the
 * left edge. paint draws a light grey vertical line five pixels from the right edge, then the
 * border and label.
 */
package com.lantelio.java2com;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
	Customised cell renderer which draws a vertical line at the right of the cell, apart from the 
	last column. It also centres the contents of the first column.
*/
@SuppressWarnings("serial")
class LabelCellRenderer extends JPanel implements TableCellRenderer
{
	int column = 0;
	JLabel label = new JLabel(); 
	boolean showSeparator = false;

	public LabelCellRenderer(Color colorHeaderBack)
	{
		add(label);
		label.setFont(new Font(decrypt(""), Font.BOLD, 12));
		setBackground(colorHeaderBack);
	}


	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
		boolean hasFocus, int row, int column)
	{
		// The icon column is the last of the model's four columns, so it is the only one drawn
		// without a separator.
		showSeparator = column != MappingTableModel.COLUMN_ICON;
		this.column = column;
		String text = (String) value;
		label.setText(text);
		return this;
	}


	public void doLayout()
	{
		int x = 0;
		// With a cell 80 wide and a label 30 wide, x = 40 - 15 = 25, which leaves 25 pixels on
		// each side.
		if (column == MappingTableModel.COLUMN_ENABLED)
			x = getWidth()/2 - label.getPreferredSize().width/2;
		label.setLocation(x, 0);
		label.setBounds(x, 0, label.getPreferredSize().width, label.getPreferredSize().height);
	}


	public Dimension getPreferredSize()
	{
		return label.getPreferredSize();
	}


	public void paint(Graphics g)
	{
		if (showSeparator)
		{
			g.setColor(Color.lightGray);
			g.drawLine(getWidth() - 5, 0, getWidth() - 5, getHeight());
		}
		paintBorder(g);
		paintChildren(g);
	}


	// decodes an obfuscated string constant
	private static String decrypt(String x) {
	    char[] ch=x.toCharArray();
	    for (int i=0,l=ch.length;i<l;i++) 
			ch[i]^=(i%5)==0?50:      
				(i%5)==1?107:      
				(i%5)==2?69:      
				(i%5)==3?36:101;
	    return new String(ch);
	}
}
