/*
 * Checks ExampleLattice, built over the shared test compiler, through printed forms and truth
 * values. It covers the order between element kinds, elimSub and revoke, and join, meet and diff
 * with their unknown flags. It also covers the annotation trees that getStrictPrivilegesTree
 * builds.
 */
package bratarex

import bratarex.example.ExampleLattice
import org.junit.Assert._
import org.junit.Test

class ExampleLatticeTest {
  import TestGlobal._
  val l = new ExampleLattice { val global: g.type = g }
  import l._

  def eff(tps: ExampleType*) = ExampleEffect(tps.toList)
  def unknownEff(tps: ExampleType*) = ExampleEffect(tps.toList, true)
  def reade = new ExampleReade
  def sub = new ExampleSub

  @Test def order(): Unit = {
    // writee and test are covariant, alloce covariant then contravariant
    assertTrue(lte(eff(ExampleWritee(List(string))), eff(ExampleWritee(List(obj)))))
    assertFalse(lte(eff(ExampleWritee(List(obj))), eff(ExampleWritee(List(string)))))
    assertTrue(lte(eff(ExampleTest(List(ioException))), eff(ExampleTest(List(throwable)))))
    assertFalse(lte(eff(ExampleTest(List(throwable))), eff(ExampleTest(List(ioException)))))
    // alloce[(String),(Object)] <= alloce[(Object),(String)]: String <= Object in the covariant
    // first part, and Object >= String in the contravariant second part.
    assertTrue(lte(eff(ExampleAlloce((List(string), List(obj)))), eff(ExampleAlloce((List(obj), List(string))))))
    assertFalse(lte(eff(ExampleAlloce((List(obj), List(obj)))), eff(ExampleAlloce((List(string), List(string))))))
    // subwritee: contravariant against subwritee, related either way to a writee
    assertTrue(lte(eff(ExampleSubwritee(List(obj))), eff(ExampleSubwritee(List(string)))))
    assertFalse(lte(eff(ExampleSubwritee(List(string))), eff(ExampleSubwritee(List(obj)))))
    assertTrue(lte(eff(ExampleSubwritee(List(obj))), eff(ExampleWritee(List(string)))))
    // IOException and String are unrelated in either direction, so this subwritee is not under the
    // writee.
    assertFalse(lte(eff(ExampleSubwritee(List(ioException))), eff(ExampleWritee(List(string)))))
    // sub lies under reade only; kinds are otherwise apart
    assertTrue(lte(eff(sub), eff(reade)))
    assertFalse(lte(eff(reade), eff(sub)))
    assertFalse(lte(eff(reade), eff(ExampleWritee(List(obj)))))

    val covered = eff(reade, sub, ExampleWritee(List(string)), ExampleSubwritee(List(string)),
      ExampleAlloce((List(string), List(ioException))), ExampleTest(List(ioException)))
    // bottom lies under even the empty effect.
    assertTrue(lte(bottom, eff()) && lte(bottom, covered) && lte(covered, top))
    assertFalse(lte(top, covered))

    // Only the right-hand side's flag helps.
    assertTrue(lte(top, unknown) && lte(unknown, eff(reade)))
    // writee[Object] is not under writee[String], and the left side's +? does not change that.
    assertFalse(lte(unknownEff(ExampleWritee(List(obj))), eff(ExampleWritee(List(string)))))
  }

  @Test def combining(): Unit = {
    val wString = ExampleWritee(List(string))
    // elimSub drops writee[String], which lies under writee[Object], and its duplicate.
    assertEquals("List(writee[(Object)])", elimSub(List(wString, ExampleWritee(List(obj)), wString)).toString)
    assertEquals("List(writee[(String)])", revoke(List(sub, reade, wString), reade).toString)

    assertEquals("@writee[(Object)]", join(eff(wString), eff(ExampleWritee(List(obj)))).toString)
    // The join keeps the +? of unknown, as joinUnknown gives when either side is unknown.
    assertEquals("@reade+?", join(unknown, eff(reade)).toString)
    assertEquals("@reade", join(eff(reade), bottom).toString)
    // sub is absorbed, since it lies under reade.
    assertEquals("@reade @writee[(String)]", join(eff(reade), eff(sub, wString)).toString)

    assertEquals("@sub", meet(eff(reade), eff(sub)).toString)
    // writee[String] meets writee[Object] at writee[String]; only one side is unknown, so no +?
    // follows, as meetUnknown gives.
    assertEquals("@writee[(String)]", meet(eff(reade, ExampleWritee(List(obj))), unknownEff(wString)).toString)
    assertEquals("@reade+?", meet(unknownEff(reade), unknownEff(reade)).toString)

    assertEquals("@reade", diff(eff(reade, wString), eff(ExampleWritee(List(obj)))).toString)
    // writee[String] is removed, and the left side's flag survives, as diffUnknown gives.
    assertEquals("@reade+?", diff(unknownEff(reade, wString), eff(wString)).toString)
    // sub lies under reade, so nothing is left, and that empty effect prints as an empty string.
    assertEquals("", diff(eff(sub), unknownEff(reade)).toString)
  }

  @Test def strictPrivileges(): Unit = {
    assertEquals("@reade", getStrictPrivileges(unknownEff(reade)).toString)
    assertTrue(List(readeClass, writeeClass, alloceClass, emptyRefeClass, testClass, subClass, subwriteeClass).forall(_.isClass))
    // top yields four trees (reade and the runtime forms of writee, alloce and test), then the
    // second effect yields emptyRefe, sub and runtimeSubwritee.
    val trees = getStrictPrivilegesTree(top) ++ getStrictPrivilegesTree(eff(new ExampleEmptyRefe, sub, ExampleSubwritee(List(string))))
    assertEquals(List("reade", "runtimeWritee", "runtimeAlloce", "runtimeTest", "emptyRefe", "sub", "runtimeSubwritee")
      .map("scala.annotation.effects." + _), typedAnnotations(trees))
    // The alloce of top holds Any in its covariant part and Nothing in its contravariant one, the
    // largest value of that kind.
    assertEquals("""runtimeAlloce.apply(List(List("Any"), List("Nothing")))""", trees(2).toString)
  }
}
