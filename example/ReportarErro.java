/*
 * Demonstrates error reporting: it forces a NumberFormatException and mails it, taking the
 * environment code from the first argument and falling back to "D".
 */
import br.jus.tjse.email.Email;
import br.jus.tjse.email.enums.AmbienteEnum;

import java.util.Date;

public class ReportarErro
{
	public static void main(String[] args) throws Exception
	{
		AmbienteEnum ambiente = AmbienteEnum.valueOfStrg(args.length > 0 ? args[0] : "D");
		
		try
		{
			Integer.parseInt("abc");
		}
		catch (NumberFormatException e)
		{
			Email.getInstance().enviarEmailErro("Exemplo", new Date(), "usuario.teste", 
					"/exemplo/pagina.jsf", "127.0.0.1", ambiente, e);
		}
	}
}
