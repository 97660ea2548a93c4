/*
 * Checks SimpleSEIOLattice, whose elements carry no types: subinput lies under input, and output
 * is apart from both. The combining operations and the annotation trees are checked against that
 * order.
 */
package bratarex

import bratarex.simpleseio.SimpleSEIOLattice
import org.junit.Assert._
import org.junit.Test

class SimpleSEIOLatticeTest {
  import TestGlobal._
  val l = new SimpleSEIOLattice { val global: g.type = g }
  import l._

  def eff(tps: SimpleSEIOType*) = SimpleSEIOEffect(tps.toList)
  def unknownEff(tps: SimpleSEIOType*) = SimpleSEIOEffect(tps.toList, true)
  val output = SimpleSEIOSimpleSEOutput()
  val input = SimpleSEIOSimpleSEInput()
  val subinput = SimpleSEIOSimpleSESubinput()

  @Test def order(): Unit = {
    assertTrue(lte(eff(subinput), eff(input)))
    assertFalse(lte(eff(input), eff(subinput)))
    assertFalse(lte(eff(output), eff(input)))
    assertFalse(lte(eff(input), eff(output)))
    assertTrue(lte(bottom, eff()) && lte(eff(output, subinput), top))
    assertFalse(lte(top, eff(output, subinput)))
    assertTrue(lte(top, unknown) && lte(unknown, eff(output)))
    assertFalse(lte(unknownEff(input), eff(subinput)))
  }

  @Test def combining(): Unit = {
    // An effect prints each element with a leading @, separated by spaces, and ends with +? when
    // unknown.
    assertEquals("@simpleSEOutput @simpleSEInput+?", unknownEff(output, input).toString)
    assertEquals("List(simpleSEInput)", elimSub(List(subinput, input, input)).toString)
    assertEquals("List(simpleSEOutput)", revoke(List(subinput, output), input).toString)
    // revoke removes subinput together with the input it lies under, so a list naming input and
    // output leaves nothing.
    assertEquals("List()", revoke(List(subinput, output, input), List(input, output)).toString)

    // subinput is absorbed by input.
    assertEquals("@simpleSEOutput @simpleSEInput", join(eff(output, subinput), eff(input)).toString)
    assertEquals("@simpleSEOutput+?", join(unknown, eff(output)).toString)

    assertEquals("@simpleSESubinput", meet(eff(input), eff(subinput)).toString)
    // Only input is common; the right side is known, so no +? follows.
    assertEquals("@simpleSEInput", meet(unknownEff(output, input), eff(input)).toString)
    assertEquals("@simpleSEInput+?", meet(unknownEff(input), unknownEff(input)).toString)

    // Removing subinput leaves input, since input is not under subinput.
    assertEquals("@simpleSEOutput @simpleSEInput", diff(eff(output, input), eff(subinput)).toString)
    // subinput goes because it lies under input; output stays, with the left side's flag.
    assertEquals("@simpleSEOutput+?", diff(unknownEff(output, subinput), eff(input)).toString)
  }

  @Test def strictPrivileges(): Unit = {
    assertEquals("@simpleSEInput", getStrictPrivileges(unknownEff(input)).toString)
    assertTrue(List(simpleSENoIOClass, simpleSEOutputClass, simpleSEInputClass, simpleSESubinputClass).forall(_.isClass))
    // Each of the four kinds has an annotation of its own name, none of them a runtime form.
    assertEquals(List("simpleSENoIO", "simpleSEOutput", "simpleSEInput", "simpleSESubinput").map("scala.annotation.effects." + _),
      typedAnnotations(getStrictPrivilegesTree(eff(SimpleSEIOSimpleSENoIO(), output, input, subinput))))
  }
}
