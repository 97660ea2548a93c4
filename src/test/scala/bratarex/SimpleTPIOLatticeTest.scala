/*
 * Checks SimpleTPIOLattice, where input and subinput each carry one type and output and NoIO carry
 * none. It covers order, elimSub, revoke, join, meet, diff and the annotation trees.
 */
package bratarex

import bratarex.simpletpio.SimpleTPIOLattice
import org.junit.Assert._
import org.junit.Test

class SimpleTPIOLatticeTest {
  import TestGlobal._
  val l = new SimpleTPIOLattice { val global: g.type = g }
  import l._

  def eff(tps: SimpleTPIOType*) = SimpleTPIOEffect(tps.toList)
  def unknownEff(tps: SimpleTPIOType*) = SimpleTPIOEffect(tps.toList, true)
  val output = SimpleTPIOSimpleTPOutput()
  def input(tp: g.Type) = SimpleTPIOSimpleTPInput(List(tp))
  def subinput(tp: g.Type) = SimpleTPIOSimpleTPSubinput(List(tp))
  val int = g.definitions.IntTpe

  @Test def order(): Unit = {
    // Input and Subinput are covariant; a Subinput lies under an Input, never the reverse
    assertTrue(lte(eff(input(string)), eff(input(any))))
    // String and Int are unrelated, so these inputs are too.
    assertFalse(lte(eff(input(string)), eff(input(int))))
    assertTrue(lte(eff(subinput(string)), eff(subinput(obj))))
    assertFalse(lte(eff(subinput(obj)), eff(subinput(string))))
    assertTrue(lte(eff(subinput(string)), eff(input(obj))))
    assertFalse(lte(eff(subinput(obj)), eff(input(string))))
    assertFalse(lte(eff(input(string)), eff(subinput(any))))
    assertFalse(lte(eff(output), eff(input(any))))
    assertTrue(lte(bottom, eff()) && lte(eff(output, input(int), subinput(string)), top))
    assertFalse(lte(top, eff(output, input(string))))
    assertTrue(lte(top, unknown) && lte(unknown, eff(output)))
    assertFalse(lte(unknownEff(input(obj)), eff(input(string))))
  }

  @Test def combining(): Unit = {
    // input[String] goes under input[Any], and the duplicate output is dropped.
    assertEquals("List(simpleTPOutput, simpleTPInput[Any])", elimSub(List(input(string), output, input(any), output)).toString)
    // subinput[String] lies under input[Object] and output matches, so only input[Int] survives,
    // since Int is not under Object.
    assertEquals("List(simpleTPInput[Int])", revoke(List(subinput(string), output, input(int)), List(output, input(obj))).toString)

    // subinput[String] is absorbed by input[Object].
    assertEquals("@simpleTPOutput @simpleTPInput[Object]", join(eff(output, subinput(string)), eff(input(obj))).toString)
    assertEquals("@simpleTPOutput+?", join(eff(output), unknown).toString)

    // The meet of input[Any] and subinput[String] is the subinput.
    assertEquals("@simpleTPSubinput[String]", meet(eff(input(any)), eff(subinput(string))).toString)
    // input[String] meets input[Object] at input[String]; output appears only on the right, so it
    // drops out.
    assertEquals("@simpleTPInput[String]", meet(unknownEff(input(string)), eff(output, input(obj))).toString)
    assertEquals("@simpleTPOutput+?", meet(unknownEff(output), unknownEff(output)).toString)

    // input[String] falls under input[Object], and the NoIO element does not appear in the result.
    assertEquals("@simpleTPInput[Int]", diff(eff(SimpleTPIOSimpleTPNoIO(), input(string), input(int)), eff(input(obj))).toString)
    // subinput[String] is under input[Any]; output keeps the left side's +?.
    assertEquals("@simpleTPOutput+?", diff(unknownEff(output, subinput(string)), eff(input(any))).toString)
  }

  @Test def strictPrivileges(): Unit = {
    assertEquals("@simpleTPOutput", getStrictPrivileges(unknownEff(output)).toString)
    assertTrue(List(simpleTPNoIOClass, simpleTPOutputClass, simpleTPInputClass, simpleTPSubinputClass).forall(_.isClass))
    val trees = getStrictPrivilegesTree(eff(SimpleTPIOSimpleTPNoIO(), output, input(string), subinput(obj)))
    assertEquals(List("simpleTPNoIO", "simpleTPOutput", "runtimeSimpleTPInput", "runtimeSimpleTPSubinput")
      .map("scala.annotation.effects." + _), typedAnnotations(trees))
    // trees(3) is the subinput, with its type written by name in nested lists.
    assertEquals("""runtimeSimpleTPSubinput.apply(List(List("Object")))""", trees(3).toString)
  }
}
