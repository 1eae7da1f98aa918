/*
 * Builds the signing window's bottom action bar. It always has a Cancelar button, and it has a
 * Concluir button unless ApplicationContext reports assinaturaUnica. init creates the buttons
 * first and then attaches listeners. The listeners delegate to public static handlers that act on
 * the shared ComponentesAssinador and ApplicationContext singletons. Cancelling asks for
 * confirmation, may clear the pending file list, marks the context closed and hides the main
 * window. Concluding hides the window only after validation passes.
 */
package br.jus.cnj.projudi.gui.common.container;

import br.jus.cnj.projudi.gui.common.vo.ApplicationContext;
import br.jus.cnj.projudi.gui.common.vo.ComponentesAssinador;
import br.jus.cnj.projudi.gui.common.vo.ModeEnum;
import br.jus.cnj.projudi.util.ConfiguracaoUtil;
import br.jus.cnj.projudi.util.MensagemDialog;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class AcoesPanel extends JPanel {

    private JButton botaoCancelar;
    private JButton botaoConcluir;

    private ComponentesAssinador componentesAssinador = ComponentesAssinador
            .getInstance();

    /**
     * Returns this so construction and setup can be chained. The Concluir listener uses the same
     * assinaturaUnica test as initComponents, because botaoConcluir stays null when that test is
     * true.
     */
    public AcoesPanel init() {
        initComponents();
        configBotaoCancelarListener();
        if (!ApplicationContext.getInstance().isAssinaturaUnica()) {
            configBotaoConcluirListener();
        }
        return this;
    }

    private void initComponents() {
    	GridBagLayout layout = new GridBagLayout();

        setLayout(layout);

        botaoCancelar = new JButton("Cancelar");
        botaoCancelar.setFont(new Font("Tahoma", Font.PLAIN, 12));
        botaoCancelar.setPreferredSize(new Dimension(80, 25));

        if (!ApplicationContext.getInstance().isAssinaturaUnica()) {
            botaoConcluir = new JButton("Concluir");
            botaoConcluir.setFont(new Font("Tahoma", Font.PLAIN, 12));
            botaoConcluir.setPreferredSize(new Dimension(80, 25));
        }

        add(botaoCancelar);

        if (!ApplicationContext.getInstance().isAssinaturaUnica()) {
            add(botaoConcluir);
        }

        // Seeds the shared folder path from the saved ULTIMO_ARQUIVO_ASSINADO setting whenever the
        // bar is built.
        ConfiguracaoUtil configuracaoUtil = ConfiguracaoUtil.getInstance();
        componentesAssinador.setCaminhoPasta(configuracaoUtil
                .getConfiguracao(ConfiguracaoUtil.ULTIMO_ARQUIVO_ASSINADO));
    }

    private void configBotaoCancelarListener() {
        botaoCancelar.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                botaoCancelarListenerImpl(componentesAssinador);
            }

        });
    }

    /**
     * Static and given the holder as an argument, so it runs without an AcoesPanel instance. Any
     * answer other than OK leaves all state untouched.
     */
    public static void botaoCancelarListenerImpl(ComponentesAssinador componentesAssinador) {
        int confirmacao = MensagemDialog.confirmacao("Tem certeza que deseja cancelar?");

        if (confirmacao == JOptionPane.OK_OPTION) {

            // The pending file list is emptied only in DEFAULT, DOWNLOAD and EXTERNO modes and is
            // kept in any other mode. The null check covers a context that has no list yet.
            if (ApplicationContext.getInstance().isMode(ModeEnum.DEFAULT)
                    || ApplicationContext.getInstance().isMode(ModeEnum.DOWNLOAD)
                    || ApplicationContext.getInstance().isMode(ModeEnum.EXTERNO)) {
                if (ApplicationContext.getInstance().getListaArquivoAssinar() != null) {
                    ApplicationContext.getInstance().getListaArquivoAssinar().clear();
                }
            }

            ApplicationContext.getInstance().setClosed(true);
            componentesAssinador.getJanelaPrincipal().setVisible(false);
        }
    }

    private void configBotaoConcluirListener() {
        botaoConcluir.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                botaoConcluirListenerImpl(componentesAssinador);
            }

        });
    }

    /**
     * If validarJanelaPrincipal returns false, the window stays open and nothing changes.
     */
    public static void botaoConcluirListenerImpl(ComponentesAssinador componentesAssinador) {
        if (componentesAssinador.validarJanelaPrincipal()) {
            componentesAssinador.esconderJanelaPrincipal();
        }
    }
}
