/*
 * Checks MyIOLattice over the shared test compiler: the variance of each element kind and how
 * kinds relate, elimSub and revoke, join, meet and diff with their unknown flags, and the trees of
 * getStrictPrivilegesTree.
 */
package bratarex

import bratarex.myio.MyIOLattice
import org.junit.Assert._
import org.junit.Test

class MyIOLatticeTest {
  import TestGlobal._
  val l = new MyIOLattice { val global: g.type = g }
  import l._

  def eff(tps: MyIOType*) = MyIOEffect(tps.toList)
  def unknownEff(tps: MyIOType*) = MyIOEffect(tps.toList, true)
  /**
   * sub and smallest wrap each type in a one-element list for each part of the tuple.
   */
  def sub(a: g.Type, b: g.Type, c: g.Type) = MyIOMySub((List(a), List(b), List(c)))
  def smallest(a: g.Type, b: g.Type) = MyIOMySmallest((List(a), List(b)))

  @Test def order(): Unit = {
    // myIo, input and output are covariant and apart from each other
    assertTrue(lte(eff(MyIOMyIo(List(string))), eff(MyIOMyIo(List(obj)))))
    assertFalse(lte(eff(MyIOMyIo(List(obj))), eff(MyIOMyIo(List(string)))))
    assertTrue(lte(eff(MyIOInput(List(ioException))), eff(MyIOInput(List(throwable)))))
    assertFalse(lte(eff(MyIOInput(List(string))), eff(MyIOOutput(List(any)))))
    // mySub: covariant, then contravariant twice; under a myIo its second part relates either way
    assertTrue(lte(eff(sub(string, obj, obj)), eff(sub(obj, string, string))))
    assertFalse(lte(eff(sub(string, obj, string)), eff(sub(obj, string, obj))))
    assertTrue(lte(eff(sub(any, obj, any)), eff(MyIOMyIo(List(string)))))
    // IOException and String are unrelated either way, so this mySub is not under myIo[String].
    assertFalse(lte(eff(sub(any, ioException, any)), eff(MyIOMyIo(List(string)))))
    // mySmallest: covariant twice; its second part relates either way to a mySub's, covariantly to a myIo
    assertTrue(lte(eff(smallest(string, string)), eff(smallest(obj, obj))))
    assertFalse(lte(eff(smallest(string, obj)), eff(smallest(obj, string))))
    assertTrue(lte(eff(smallest(any, obj)), eff(sub(nothing, string, nothing))))
    assertTrue(lte(eff(smallest(any, string)), eff(MyIOMyIo(List(obj)))))
    assertFalse(lte(eff(smallest(any, obj)), eff(MyIOMyIo(List(string)))))
    // A myIo is not under mySmallest[Any, Any].
    assertFalse(lte(eff(MyIOMyIo(List(string))), eff(smallest(any, any))))

    val covered = eff(MyIOMyIo(List(string)), sub(any, obj, any), smallest(any, any), MyIOInput(List(obj)), MyIOOutput(List(string)))
    assertTrue(lte(bottom, eff()) && lte(bottom, covered) && lte(covered, top))
    assertFalse(lte(top, covered))

    assertTrue(lte(top, unknown) && lte(unknown, eff(MyIOOutput(List(string)))))
    assertFalse(lte(unknownEff(MyIOMyIo(List(obj))), eff(MyIOMyIo(List(string)))))
  }

  @Test def combining(): Unit = {
    val ioString = MyIOMyIo(List(string))
    val input = MyIOInput(List(string))
    assertEquals("List(myIo[Any])", elimSub(List(ioString, MyIOMyIo(List(any)), ioString)).toString)
    // revoke with a list removes myIo[String], which lies under myIo[Object], and input, leaving
    // output.
    assertEquals("List(output[String])", revoke(List(ioString, input, MyIOOutput(List(string))), List(MyIOMyIo(List(obj)), input)).toString)

    // myIo[String] is absorbed by myIo[Object]; input stays first in the printed result.
    assertEquals("@input[String] @myIo[Object]", join(eff(ioString, input), eff(MyIOMyIo(List(obj)))).toString)
    assertEquals("@input[String]+?", join(eff(input), unknown).toString)

    assertEquals("@myIo[String]", meet(eff(ioString, input), eff(MyIOMyIo(List(obj)))).toString)
    // The meet keeps the mySub; only one side is unknown, so no +? follows.
    assertEquals("@mySub[Any, String, Any]", meet(eff(sub(any, string, any)), unknownEff(MyIOMyIo(List(obj)))).toString)
    assertEquals("@myIo[String]+?", meet(unknownEff(ioString), unknownEff(ioString)).toString)

    assertEquals("@input[String]", diff(eff(ioString, input), eff(MyIOMyIo(List(any)))).toString)
    // Only the left side's flag carries into a diff, and the unknown right side does not remove
    // input.
    assertEquals("@input[String]+?", diff(unknownEff(input), unknownEff(ioString)).toString)
  }

  @Test def strictPrivileges(): Unit = {
    assertEquals("@myIo[String]", getStrictPrivileges(unknownEff(MyIOMyIo(List(string)))).toString)
    assertTrue(List(myNoIoClass, myIoClass, mySubClass, mySmallestClass, inputClass, outputClass).forall(_.isClass))
    // The first effect gives myNoIo and the runtime forms of mySub and mySmallest; top then gives
    // those of myIo, input and output.
    val trees = getStrictPrivilegesTree(eff(MyIOMyNoIo(), sub(string, obj, any), smallest(string, any))) ++ getStrictPrivilegesTree(top)
    assertEquals(List("myNoIo", "runtimeMySub", "runtimeMySmallest", "runtimeMyIo", "runtimeInput", "runtimeOutput")
      .map("scala.annotation.effects." + _), typedAnnotations(trees))
    // trees(1) is the mySub, with each part's type written by name in a one-element list.
    assertEquals("""runtimeMySub.apply(List(List("String"), List("Object"), List("Any")))""", trees(1).toString)
  }
}
