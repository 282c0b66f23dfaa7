/*
 * A one-argument function whose adapterMethodId, fixed when it is built, picks which one-argument
 * static member of Enlaces, NubeNzb, ReglasEasynews, Servidor or the catalogo classes receives the
 * argument. Each branch casts p1 to the type its target takes and returns that target's result
 * unchanged. A null or differently typed argument makes the cast throw before the target runs,
 * except in case 16.
 */
package com.zaldetec.nativa.addons

import com.zaldetec.nativa.catalogo.ArchivosDeAddon
import com.zaldetec.nativa.catalogo.BuscarConIa
import com.zaldetec.nativa.catalogo.Busqueda
import com.zaldetec.nativa.catalogo.Catalogos
import com.zaldetec.nativa.catalogo.DeAddon
import com.zaldetec.nativa.catalogo.ElegirFichaTvdb
import com.zaldetec.nativa.catalogo.Etiqueta
import com.zaldetec.nativa.catalogo.Obra

import org.json.JSONObject

/**
 * One instance always routes to the same target; to reach another target, build a new instance
 * with a different id.
 */
public class EnlacesSyntheticLambda1(public val  /* synthetic */ adapterMethodId: Int) : Function1<Any?, Any?> {
  public override fun invoke(p1: Any?): Any? {
    when (adapterMethodId) {
      // Ids 0 to 5 go to Enlaces members: 0 and 4 take a MatchResult, and 1, 2, 3 and 5 take a
      // String.
      0 -> return Enlaces.`$r8$lambda$5J3v7yUJ0_VifThIvssNl7i_XyU`(p1 as MatchResult)
      1 -> return Enlaces.`$r8$lambda$I4RuFmGc4Uky45tMq5zD3vTHm_Y`(p1 as String)
      2 -> return Enlaces.`$r8$lambda$akJAL_G3Fze1mI7copN1xnombJk`(p1 as String)
      3 -> return Enlaces.`$r8$lambda$gyd0C2EVxsawYHCpPW8xvDZEqDA`(p1 as String)
      4 -> return Enlaces.`$r8$lambda$62Brc3Ukc8aTQ7FFX_STu8_d95g`(p1 as MatchResult)
      5 -> return Enlaces.`$r8$lambda$60WJCGBahkMHUj5ujALKgLepAD4`(p1 as String)
      // Pair, Triple and IndexedValue casts check only the outer type, so a wrong element type
      // surfaces later, inside the target.
      6 -> return NubeNzb.`$r8$lambda$4UOtZbVtzxqGRxTJatjU36iiLzA`(p1 as Pair<*, *>)
      7 -> return ReglasEasynews.`$r8$lambda$sGyk1DJzS_sJTcDZlTjxn12Ji98`(p1 as Pair<*, *>)
      8 -> return ReglasEasynews.`$r8$lambda$_CW9h2YjIb4C_fD4SHu4XgJssUA`(p1 as MatchResult)
      9 -> return Servidor.`$r8$lambda$r1UvYenrd1dS9QohWxtZ__CBdQI`(p1 as JSONObject)
      // The argument must be a boxed Byte; an Int with the same value fails this cast.
      10 -> return ArchivosDeAddon.`$r8$lambda$yreIyrQ3fLBd_MIIpCIBzrBghJU`(p1 as Byte)
      11 -> return BuscarConIa.`$r8$lambda$cMdFvYPFv4GU7_h1hxfdLCpXQuU`(p1 as String)
      12 -> return Busqueda.`$r8$lambda$ZbC_xilOlF4sPTzhaFdDAUlKscY`(p1 as String)
      13 -> return Busqueda.`$r8$lambda$JrF2QhzuZ6T_pjzirQkY8OkxPYA`(p1 as String)
      14 -> return Busqueda.`$r8$lambda$YvoqTmKRqPoTTd7ccE_ugx_e7bs`(p1 as String)
      15 -> return Catalogos.`$r8$lambda$bXQbIr5EefgHVK_1_Z_LeCtHSy8`(p1 as Etiqueta)
      // The only branch without a cast: any value, including null, is passed through as it is.
      16 -> return Catalogos.`$r8$lambda$SdG7c2A9xrV6Jw_eX7lYER7yEX0`(p1)
      17 -> return Catalogos.`$r8$lambda$bJSnToHVdBqZCpMhwV98QevZKQc`(p1 as Etiqueta)
      18 -> return Catalogos.`$r8$lambda$22_D_vbRWblmJ7DveTw2E1R4HWU`(p1 as Etiqueta)
      19 -> return Catalogos.`$r8$lambda$S5L0gbZODxq8thBPenJtg6LCMzY`(p1 as Obra)
      20 -> return Catalogos.`$r8$lambda$3BM4NySWEprYlrzh_eU2eT05yKo`(p1 as Etiqueta)
      21 -> return DeAddon.`$r8$lambda$_8_KvsSDd7yaFX2CG6WEl6qBmQg`(p1 as MatchResult)
      22 -> return ElegirFichaTvdb.`$r8$lambda$ElFiSYcQiAF5uFSp6fHdwglKkKA`(p1 as IndexedValue<*>)
      23 -> return ElegirFichaTvdb.`$r8$lambda$OrPEyYvevCSqRWIbgXQ5oMjmfTM`(p1 as IndexedValue<*>)
      24 -> return ElegirFichaTvdb.`$r8$lambda$KSQG7VXuLgion2VxLbC5xAYcqUU`(p1 as IndexedValue<*>)
      25 -> return ElegirFichaTvdb.`$r8$lambda$KvUrRVSmb9bsq9yHP9stGGTKn_o`(p1 as IndexedValue<*>)
      26 -> return ElegirFichaTvdb.`$r8$lambda$DeY5FL76Qq7yF8adRtInV1YlGBM`(p1 as Triple<*, *, *>)
      27 -> return ElegirFichaTvdb.`$r8$lambda$cNPOvV98a9qvjpOQpaOdrTi6_6Q`(p1 as Triple<*, *, *>)
      // Ids 22 to 28 and every other id, including negative ones and ids above 28, go to
      // ElegirFichaTvdb members taking an IndexedValue or a Triple.
      28 -> return ElegirFichaTvdb.`$r8$lambda$bCvcs3PzcGNrIPw8OhcEQ_eNs7k`(p1 as IndexedValue<*>)
      else -> return ElegirFichaTvdb.`$r8$lambda$9BXm_0JKqVGx2QW2DXTiVhUFN84`(p1 as IndexedValue<*>)
    }
  }
}
