/*
 * Stacks the certificate and password widgets in a single column. A CertificadoPanelA1, a
 * CertificadoPanelA3 and a SenhaCertTecladoVirtualPanel go on rows 0, 1 and 2, and each is created
 * and initialized here.
 */
package br.jus.cnj.projudi.gui.common.container;

import br.jus.cnj.projudi.gui.common.certificado.CertificadoPanelA1;
import br.jus.cnj.projudi.gui.common.certificado.CertificadoPanelA3;
import br.jus.cnj.projudi.gui.common.teclado.SenhaCertTecladoVirtualPanel;
import br.jus.cnj.projudi.gui.common.vo.ApplicationContext;
import br.jus.cnj.projudi.gui.common.vo.ModeEnum;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

public class CentralPanel extends JPanel {

    /**
     * One constraints object is reused for every add, and only gridy changes between rows.
     */
    private GridBagConstraints gbc = new GridBagConstraints();

    public CentralPanel init() {
        initComponents();
        return this;
    }

    private void initComponents() {
        GridBagLayout layout = new GridBagLayout();

        setLayout(layout);

        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.gridy = 0;

        // The three panels are added only when the mode is not DOWNLOAD and is DEFAULT,
        // EDITOR_TEXTO or EXTERNO. In any other mode, this panel stays empty.
        if (!ApplicationContext.getInstance().isMode(ModeEnum.DOWNLOAD) && (ApplicationContext.getInstance().isMode(ModeEnum.DEFAULT) ||
        		   ApplicationContext.getInstance().isMode(ModeEnum.EDITOR_TEXTO) ||
        		   ApplicationContext.getInstance().isMode(ModeEnum.EXTERNO))) {

            gbc.gridx = 0;
            add(new CertificadoPanelA1().init(), gbc);

            gbc.gridy = 1;
            add(new CertificadoPanelA3().init(), gbc);

            gbc.gridy = 2;
            add(new SenhaCertTecladoVirtualPanel().init(), gbc);
        }
    }

}
