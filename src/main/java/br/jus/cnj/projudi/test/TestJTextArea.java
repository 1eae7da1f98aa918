/*
 * Opens a window holding a read-only text area of three rows by twenty columns inside a scroll
 * pane, and fills it with three lines of "Text" at start-up. main builds the frame, packs it to
 * its preferred size and shows it.
 */
package br.jus.cnj.projudi.test;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TestJTextArea extends JFrame implements ActionListener
{
    private static final long serialVersionUID = -6454410321950917669L;
    private JTextArea areaTexto;

    public TestJTextArea()
    {
        initInformacoesAdicionais();

        // Called directly with a null event to seed the area. The event argument is never read, so
        // null is accepted.
        actionPerformed(null);
        
        
        
    }

    public void initInformacoesAdicionais() 
    {
        areaTexto = new JTextArea(3,20);
        areaTexto.setCaretPosition(areaTexto.getDocument().getLength());
        areaTexto.setEditable(false);

        JScrollPane scrollPane = new JScrollPane(areaTexto, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        GridBagLayout gridBag = new GridBagLayout();
        Container contentPane = getContentPane();
        contentPane.setLayout(gridBag);

        GridBagConstraints gridCons2 = new GridBagConstraints();
        // Weights of 1.0 give this cell the spare space, but fill stays NONE, so the scroll pane
        // keeps its preferred size and stays centred when the window grows.
        gridCons2.weightx = 1.0;
        gridCons2.weighty = 1.0;

        contentPane.add(scrollPane, gridCons2);
    }

    public void actionPerformed(ActionEvent evt) 
    {
    	String text = "Text";

        areaTexto.append(text + "\n");
        areaTexto.append(text + "\n");
        areaTexto.append(text + "\n");
    }

    public static void main(String[] args)
    {
        TestJTextArea jtfTfDemo = new TestJTextArea();
        jtfTfDemo.pack();
        jtfTfDemo.setVisible(true);
    }
}
