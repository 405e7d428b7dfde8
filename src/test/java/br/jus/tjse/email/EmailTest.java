/*
 * Tests the Email sender against an in-process GreenMail SMTP server that accepts mail without
 * authentication, reading back what was delivered. It covers the error report's recipients,
 * subject and HTML body; the subject with missing values; holding back an error repeated within an
 * hour and summarising it later; plain-text mail with an attachment; and a false result when the
 * server is down.
 */
package br.jus.tjse.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.jus.tjse.email.enums.AmbienteEnum;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

public class EmailTest
{
	@Rule
	public final GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP)
		.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
	
	/**
	 * Gives each test its own scratch directory, so the attachment file is removed afterwards.
	 */
	@Rule
	public final TemporaryFolder pasta = new TemporaryFolder();
	
	/**
	 * Must produce the same text as the report body for the same Date, at second precision, or the
	 * contains checks fail.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	
	@Test
	public void enviaRelatorioParaCadaEndereco() throws Exception
	{
		Date dt = new Date();
		// The angle brackets check that the message is HTML-escaped in the body.
		Exception erro = new IllegalStateException("falha <x>");
		assertTrue(Email.getInstance().enviarEmailErro("SIS", dt, "joao", "/pagina.jsf", "127.0.0.1", AmbienteEnum.PRODUCAO, erro));
		
		MimeMessage[] msgs = greenMail.getReceivedMessages();
		// One report yields a separate message for each address, delivered in this order.
		assertEquals(2, msgs.length);
		assertEquals("dev1@localhost", msgs[0].getAllRecipients()[0].toString());
		assertEquals("dev2@localhost", msgs[1].getAllRecipients()[0].toString());
		for (MimeMessage m : msgs)
		{
			assertEquals("erro@localhost", m.getFrom()[0].toString());
			assertEquals("ERRO do sistema: SIS - PRODUÇÃO", m.getSubject());
			MimeMultipart mp = (MimeMultipart) m.getContent();
			assertTrue(mp.getBodyPart(0).isMimeType("text/html"));
			String corpo = (String) mp.getBodyPart(0).getContent();
			// The accented letter in "Página" arrives as the entity &aacute;.
			assertTrue(corpo, corpo.contains("<p>Data: " + sdf.format(dt) + "</p><p>Usuario: joao</p><p>P&aacute;gina: /pagina.jsf</p><p>IP: 127.0.0.1</p>"));
			assertTrue(corpo, corpo.contains("java.lang.IllegalStateException: falha &lt;x&gt;"));
		}
	}
	
	@Test
	public void assuntoSemSistemaNemAmbiente() throws Exception
	{
		Email.getInstance().enviarEmailErro(null, new Date(), "maria", null, null, null, new Exception());
		//o espaco final de "ERRO " se perde no cabecalho recebido
		assertEquals("ERRO", greenMail.getReceivedMessages()[0].getSubject());
	}
	
	@Test
	public void erroRepetidoNaHoraEhRetidoEDepoisResumido() throws Exception
	{
		Email email = Email.getInstance();
		Exception erro = new RuntimeException("repetido");
		// The timestamps are built from t and passed in, so the one-hour window follows the
		// supplied Date rather than elapsed time.
		long t = System.currentTimeMillis();
		email.enviarEmailErro("SIS", new Date(t), "ana", "/p", "127.0.0.1", AmbienteEnum.HOMOLOGACAO, erro);
		email.enviarEmailErro("SIS", new Date(t + 1000), "bia", "/p", "127.0.0.1", AmbienteEnum.HOMOLOGACAO, erro);
		email.enviarEmailErro("SIS", new Date(t + 3599999), "caio", "/p", "127.0.0.1", AmbienteEnum.HOMOLOGACAO, erro);
		// Only the first occurrence went out, once to each address; bia at one second and caio at
		// one millisecond short of an hour were held.
		assertEquals(2, greenMail.getReceivedMessages().length);
		
		// Exactly 3600000 ms, one hour after the first, is no longer inside the window, so this
		// report is sent.
		email.enviarEmailErro("SIS", new Date(t + 3600000), "davi", "/p", "127.0.0.1", AmbienteEnum.HOMOLOGACAO, erro);
		MimeMessage[] msgs = greenMail.getReceivedMessages();
		// Two earlier messages plus davi's report to both addresses; msgs[3] is its second copy.
		assertEquals(4, msgs.length);
		String corpo = (String) ((MimeMultipart) msgs[3].getContent()).getBodyPart(0).getContent();
		// The released report leaves Usuario empty and lists each held occurrence as user and
		// date, in call order.
		assertTrue(corpo, corpo.contains("<p>Usuario: </p><ol><li>bia " + sdf.format(new Date(t + 1000))
				+ "</li><li>caio " + sdf.format(new Date(t + 3599999)) + "</li></ol>"));
	}
	
	@Test
	public void enviaTextoComAnexo() throws Exception
	{
		File arquivo = pasta.newFile("relatorio.txt");
		FileWriter w = new FileWriter(arquivo);
		w.write("conteudo");
		w.close();
		assertTrue(Email.getInstance().enviarEmail("texto", "a@localhost", "erro@localhost", "Anexo", arquivo.getPath(), false));
		
		MimeMultipart mp = (MimeMultipart) greenMail.getReceivedMessages()[0].getContent();
		assertTrue(mp.getBodyPart(0).isMimeType("text/plain"));
		assertEquals("texto", mp.getBodyPart(0).getContent());
		assertEquals("relatorio.txt", mp.getBodyPart(1).getFileName());
		assertEquals("conteudo", mp.getBodyPart(1).getContent());
	}
	
	@Test
	public void retornaFalsoQuandoEnvioFalha() throws Exception
	{
		// With the server stopped, delivery fails and enviarEmail reports it by returning false.
		greenMail.stop();
		assertFalse(Email.getInstance().enviarEmail("texto", "a@localhost", "erro@localhost", "Falha", null, false));
	}
}
