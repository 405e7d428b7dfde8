/*
 * Builds HTML error-report e-mails and sends them over JavaMail, using settings read from a
 * mail.properties resource on the classpath. enviarEmailErro builds a message body without date
 * and user, and that body's hashCode becomes the grouping key. evitarEmailSemelhante then checks
 * the static map: the first report for a key is sent with full details, later ones within an hour
 * of that first report are held back, and the first one after the hour sends a summary of the
 * held-back users and clears the key. The singleton instance's lock guards the shared map and the
 * shared SimpleDateFormat.
 */
package br.jus.tjse.email;

import br.jus.tjse.email.enums.AmbienteEnum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class Email
{
	/**
	 * One hour in milliseconds; passouTempoMinimo compares report dates against it.
	 */
	private static final int TEMPO_MINIMO = 3600000;
	
	/**
	 * SimpleDateFormat is not thread-safe, so it is used only inside methods that run under this
	 * instance's lock.
	 */
	private SimpleDateFormat sdfDataHora = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	
	/**
	 * Static and shared by every caller. It maps a message hash to its reports in arrival order,
	 * and the first element marks the start of the hour window.
	 */
	private static Map<Integer, List<DadosEmail>> map = new HashMap<Integer, List<DadosEmail>>(); 
	
	private static Email instance;
	
	private Email(){}
	
	/**
	 * Lazily creates the single instance. The method is synchronized so two threads cannot each
	 * create one.
	 */
	public static synchronized Email getInstance()
	{
		if(instance==null)
		{
			instance = new Email();
		}
		return instance;
	}
	
	public boolean enviarEmailErro(String nomeSistema, Date dtErro, String nomeUsuario, 
			String pagina, String ip, AmbienteEnum ambiente, Throwable erro) throws IOException, MessagingException
	{
		// Reads the resource again on every call. email.de is the sender and email.para is the
		// semicolon-separated recipient list.
		Properties properties = Email.obterProperties();
		String de = properties.getProperty("email.de");
		
		String para = properties.getProperty("email.para");
		
		//Body do e-mail
		String msg = gerarMensagem(nomeSistema, dtErro, nomeUsuario, pagina, ip, ambiente, erro, false);
		
		//Assunto do e-mail
		String assunto = gerarAssunto(nomeSistema, ambiente);
		
		// The key is the hash of the message built with flagUsuario false. The same system, page,
		// IP, environment and stack trace therefore share a key whatever the user or time.
		DadosEmail d = criarDadosEmail(nomeSistema, nomeUsuario, ambiente, erro, de, para, msg, assunto, dtErro, pagina, ip);
		
		if(evitarEmailSemelhante(d))
		{
			// A successful send marks the report, so gerarListaNomes leaves it out of a later
			// summary.
			d.enviado = enviarEmail(d.msg, d.para, d.de, d.assunto, null, true);
			return d.enviado;
		}
		
		// A held-back report counts as handled, so callers see true even though nothing was sent.
		return true;
	}

	/**
	 * Returns true when the caller should send d.msg now and false when the report is only queued.
	 * It rewrites d.msg in both sending branches.
	 */
	private synchronized boolean evitarEmailSemelhante(DadosEmail d)
	{
		if(d!=null && d.hash!=null)
		{
			List<DadosEmail> lista = map.get(d.hash);
			
			if(lista==null)
			{
				lista = new ArrayList<Email.DadosEmail>();
				lista.add(d);
				// On a first occurrence the body is rebuilt with date and user. The key in d.hash
				// stays the value computed without them.
				d.msg = gerarMensagem(d.nmSistema, d.dtErro, d.nmUsuario, d.pagina, d.ip, d.amb, d.e, true);
				map.put(d.hash, lista);
				return true;
			}
			else
			{
				DadosEmail old = lista.get(0);
				
				// Example: first report at 10:00:00, next at 10:59:59. The difference is 3,599,000
				// ms, below 3,600,000, so the report is queued. A report at 11:00:00 sends the
				// summary.
				if(passouTempoMinimo(d, old))
				{
					List<String> nomes = gerarListaNomes(lista);
					// The summary lists the queued users. The triggering report adds only its date
					// and page details, and its own user is not appended to the list.
					d.msg = gerarMensagemComContador(d.nmSistema, d.dtErro, nomes, d.pagina, d.ip, d.amb, d.e);
					// Dropping the key restarts grouping: the next matching report is treated as a
					// first occurrence again.
					map.remove(d.hash);
					return true;
				}
				else
				{
					lista.add(d);
					return false;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Formats each unsent report as "user dd/MM/yyyy HH:mm:ss". A null user becomes "null" via
	 * String.valueOf. Returns null for a null or empty list, which gerarMensagemComContador treats
	 * as no user list.
	 */
	private List<String> gerarListaNomes(List<DadosEmail> lista)
	{
		List<String> nomes = null;
		if(lista!=null && !lista.isEmpty())
		{
			nomes = new ArrayList<String>(lista.size());
			for (DadosEmail d : lista)
			{
				if(d.enviado == false)
				{
					nomes.add(new StringBuilder(String.valueOf(d.nmUsuario))
					.append(" ")
					.append(d.dtErro!=null ? sdfDataHora.format(d.dtErro) : "")
					.toString());
				}
			}
			return nomes;
		}
		else
		{
			return nomes;
		}
	}

	/**
	 * When either report or either date is missing, it returns true, so the summary is sent rather
	 * than queued.
	 */
	private boolean passouTempoMinimo(DadosEmail d, DadosEmail old)
	{
		if(d!=null && old !=null && d.dtErro!=null && old.dtErro!=null)
		{
			long dif = d.dtErro.getTime() - old.dtErro.getTime();
			
			if(dif >= TEMPO_MINIMO)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return true;
		}
	}

	private DadosEmail criarDadosEmail(String nomeSistema, String nomeUsuario, 
			AmbienteEnum ambiente, Throwable erro, String de, String para, 
			String msg, String assunto, Date dtErro, String pagina, String ip)
	{
		DadosEmail d = new DadosEmail();
		d.amb = ambiente;
		d.assunto = assunto;
		d.de = de;
		d.para = para;
		d.e = erro;
		d.msg = msg;
		d.nmUsuario = nomeUsuario;
		d.nmSistema = nomeSistema;
		d.dtErro = dtErro;
		d.pagina = pagina;
		d.ip = ip;
		d.hash = msg.hashCode();
		return d;
	}
	
	/**
	 * Example: system "X" and PRODUCAO give "ERRO do sistema: X - PRODUÇÃO". With no system name
	 * it becomes "ERRO  - PRODUÇÃO", with two spaces.
	 */
	private String gerarAssunto(String nomeSistema, AmbienteEnum ambiente)
	{
		String assunto = "ERRO ";
		
		if(nomeSistema!=null)
		{
			assunto = new StringBuilder(assunto)
			.append("do sistema: ")
			.append(nomeSistema)
			.toString();
		}
		
		if(ambiente!=null)
		{
			assunto = new StringBuilder(assunto)
			.append(" - ")
			.append(ambiente.getDescricao().toUpperCase())
			.toString();
		}
		
		return assunto;
	}
	
	/**
	 * flagUsuario false leaves out date and user so the result can serve as the grouping key. true
	 * gives the full body that is sent. Null fields print as the text "null".
	 */
	private synchronized String gerarMensagem(String nomeSistema, Date dtErro, String usuario,
			String pagina, String ip, AmbienteEnum ambiente, Throwable erro, boolean flagUsuario)
	{
		// Escaping reassigns the parameters only, so the caller's DadosEmail keeps the raw values
		// that are later escaped again in the summary.
		nomeSistema = escaparHtml(nomeSistema);
		usuario = escaparHtml(usuario);
		pagina = escaparHtml(pagina);
		ip = escaparHtml(ip);
		String msg = new StringBuilder("<p>Sistema: ")
				.append(nomeSistema!=null ? nomeSistema : "null")
				.append("</p>")
				.toString();
		
		if(flagUsuario)
		{
			msg = new StringBuilder(msg)
				.append("<p>Data: ")
				.append(dtErro!=null ? sdfDataHora.format(dtErro) : "null")
				.append("</p>")
				.toString();
			
			msg = new StringBuilder(msg)
				.append("<p>Usuario: ")
				.append(usuario!=null ? usuario : "null")
				.append("</p>")
				.toString();
		}
		
		msg = new StringBuilder(msg)
			.append("<p>P&aacute;gina: ")
			.append(pagina!=null ? pagina : "null")
			.append("</p>")
			.toString();
		msg = new StringBuilder(msg)
			.append("<p>IP: ")
			.append(ip!=null ? ip : "null")
			.append("</p>")
			.toString();
		msg = new StringBuilder(msg)
			.append("<p>Ambiente: ")
			.append(ambiente!=null ? ambiente.getDescricao() : "null")
			.append("</p>")
			.toString();
		msg = new StringBuilder(msg)
			.append("<p><strong>ERRO</strong></p>")
			.toString();
		msg = new StringBuilder(msg)
			.append("<p>")
			.append(getErro(erro))
			.append("</p>")
			.toString();
		
		return msg;
	}
	
	/**
	 * Same layout as gerarMensagem, but the user line becomes an ordered list of escaped "user
	 * date" entries.
	 */
	private String gerarMensagemComContador(String nomeSistema, Date dtErro, List<String> usuarios, String pagina, String ip, AmbienteEnum ambiente, Throwable erro)
	{
		nomeSistema = escaparHtml(nomeSistema);
		pagina = escaparHtml(pagina);
		ip = escaparHtml(ip);
		String msg = new StringBuilder("<p>Sistema: ")
				.append(nomeSistema!=null ? nomeSistema : "null")
				.append("</p>")
				.toString();
		
		msg = new StringBuilder(msg)
			.append("<p>Data: ")
			.append(dtErro!=null ? sdfDataHora.format(dtErro) : "null")
			.append("</p>")
			.toString();
		
		msg = new StringBuilder(msg)
			.append("<p>Usuario: </p>")
			.toString();
		
		if(usuarios!=null && !usuarios.isEmpty())
		{
			msg = new StringBuilder(msg)
				.append("<ol>")
				.toString();
			
			for (String n : usuarios)
			{
				msg = new StringBuilder(msg)
					.append("<li>")
					.append(escaparHtml(n))
					.append("</li>")
					.toString();
			}
			
			msg = new StringBuilder(msg)
				.append("</ol>")
				.toString();
		}
		
		msg = new StringBuilder(msg)
			.append("<p>P&aacute;gina: ")
			.append(pagina!=null ? pagina : "null")
			.append("</p>")
			.toString();
		msg = new StringBuilder(msg)
			.append("<p>IP: ")
			.append(ip!=null ? ip : "null")
			.append("</p>")
			.toString();
		msg = new StringBuilder(msg)
			.append("<p>Ambiente: ")
			.append(ambiente!=null ? ambiente.getDescricao() : "null")
			.append("</p>")
			.toString();
		msg = new StringBuilder(msg)
			.append("<p><strong>ERRO</strong></p>")
			.toString();
		msg = new StringBuilder(msg)
			.append("<p>")
			.append(getErro(erro))
			.append("</p>")
			.toString();
		
		return msg;
	}
	
	/**
	 * Renders the full stack trace as escaped text. A null throwable gives an empty string.
	 */
	private String getErro(Throwable erro)
	{
		String e = "";
		if(erro!=null)
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(baos);
			erro.printStackTrace(ps);
			e = escaparHtml(new String(baos.toByteArray(), StandardCharsets.UTF_8));
		}
		
		return e;
	}
	
	/**
	 * Replaces &, <, >, double and single quote with entities, for example "a<b" becomes "a&lt;b".
	 * Null stays null so callers can print "null".
	 */
	private static String escaparHtml(String s)
	{
		if(s==null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Envia e-mail
	 * 
	 * @param mensagem a mensagem
	 * @param para o(s) endereço(s) de e-mail - Separado por ponto e virgula
	 * @param de o e-mail quem esta enviando
	 * @param assunto assunto do e-mail
	 * @param caminhoArquivo caminho do arquivo anexo, ou null
	 * @param isHTML se a mensagem e HTML
	 * @return o resultado do envio
	 */
	protected boolean enviarEmail(String mensagem, String para, String de, String assunto, String caminhoArquivo, boolean isHTML) throws MessagingException
	{
		try
		{
			Properties properties = Email.obterProperties();
			
			// Credentials come from email.user and email.pwd. The whole properties object also
			// goes to the session, so its mail.* keys configure the transport.
			SimpleAuth auth = new SimpleAuth(properties.getProperty("email.user"), properties.getProperty("email.pwd"));
			
			// getDefaultInstance creates the process-wide default session on its first call and
			// returns that same session on later calls.
			Session mailSession = Session.getDefaultInstance(properties, auth);
			MimeMessage msg = new MimeMessage(mailSession);
			
			//Remetente
			InternetAddress addressFrom = new InternetAddress(de);
			// One recipient at a time: the same MimeMessage is reused and its TO header is
			// replaced for each address.
			Address[] to = new InternetAddress[1];
			
			//Remetente e assunto
			msg.setFrom(addressFrom);
			msg.setSubject(assunto, "UTF-8");
			
			//Destinatario
			String[] enderecos = para.split(";");
			
			//Texto
			MimeBodyPart textPart = new MimeBodyPart();
			
			if(isHTML)
			{
				textPart.setContent(mensagem, "text/html; charset=UTF-8");
			}
			else
			{
				textPart.setContent(mensagem, "text/plain; charset=UTF-8");
			}
			
			// Each address gets its own send. If address i fails, the earlier ones have already
			// gone out and the method still returns false.
			for (int i = 0; i < enderecos.length; i++)
			{
				to[0] = new InternetAddress(enderecos[i]);
				msg.setRecipients(Message.RecipientType.TO, to);
				MimeBodyPart attachFilePart = new MimeBodyPart();
				
				if(caminhoArquivo!=null)
				{
					//Arquivo
					FileDataSource fds = new FileDataSource(caminhoArquivo);
					attachFilePart.setDataHandler(new DataHandler(fds));
					attachFilePart.setFileName(fds.getName());
				}
				
				Multipart mp = new MimeMultipart();
				mp.addBodyPart(textPart);
				if(caminhoArquivo!=null)
				{
					mp.addBodyPart(attachFilePart);
				}
				
				msg.setContent(mp);
				Transport.send(msg);
				
				Thread.sleep(1);
				System.out.println(" E-mial enviado com sucesso! ");
			}
			return true;
		}
		catch (Exception e)
		{
			// Every exception, including a bad address or a null para, is swallowed here. The
			// method reports failure as false instead of throwing.
			e.printStackTrace();
			System.out.println(" Falha ao enviar e-mail ");
			return false;
		}
	}
	
	/**
	 * Loads a fresh Properties from the classpath resource on each call. The resource must exist,
	 * or load receives a null stream.
	 */
	public static Properties obterProperties() throws IOException
	{
		ClassLoader cl = Email.class.getClassLoader();
		
		InputStream is = cl.getResourceAsStream("br/jus/tjse/email/mail.properties");
		Properties prop = new Properties();
		prop.load(is);
		is.close();
		
		return prop;
	}
	
	/**
	 * Hands the configured user and password to JavaMail when the session asks for authentication.
	 */
	class SimpleAuth extends Authenticator
	{
		public String username = null;
		public String password = null;
		
		public SimpleAuth(String user, String pwd)
		{
			username = user;
			password = pwd;
		}
		
		protected PasswordAuthentication getPasswordAuthentication()
		{
			return new PasswordAuthentication(username, password);
		}
	}

	
	/**
	 * One report's data. hash is its map key, and enviado stays false unless its own e-mail was
	 * sent successfully.
	 */
	private class DadosEmail
	{
		private String de;
		private String para;
		private String assunto;
		private String nmSistema;
		private String nmUsuario;
		private String msg;
		private String pagina;
		private String ip;
		private AmbienteEnum amb;
		private Date dtErro;
		private Integer hash; 
		private Throwable e;
		private boolean enviado = false;
	}
}
