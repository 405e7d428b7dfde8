/*
 * Checks that valueOfStrg maps "H" to HOMOLOGACAO and returns null for an unknown code or null.
 */
package br.jus.tjse.email.enums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AmbienteEnumTest
{
	@Test
	public void valueOfStrg()
	{
		assertEquals(AmbienteEnum.HOMOLOGACAO, AmbienteEnum.valueOfStrg("H"));
		assertNull(AmbienteEnum.valueOfStrg("X"));
		assertNull(AmbienteEnum.valueOfStrg(null));
	}
}
