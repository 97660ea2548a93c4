/*
 * Builds one compiler that finds the standard library on the Java classpath, opens a run on it,
 * then makes four lattices whose global is that compiler. For each lattice, main picks a known
 * effect a and an unknown effect b. show then prints top, bottom, unknown, the join, meet and diff
 * of a and b, both orders of <=, an annotation class, and the trees that getStrictPrivilegesTree
 * builds for top. MainTest reads this output back to check it.
 */
package bratarex

import bratarex.example.ExampleLattice
import bratarex.myio.MyIOLattice
import bratarex.simpleseio.SimpleSEIOLattice
import bratarex.simpletpio.SimpleTPIOLattice
import scala.tools.nsc.{Global, Settings}

/**
 * Plays the lattices' caller, a checker inside the compiler: creates a real Global, then the four
 * lattices over it, and prints what each of them does.
 */
object Main {
  def main(args: Array[String]): Unit = {
    val settings = new Settings
    settings.usejavacp.value = true
    val g = new Global(settings)
    // Opening a run before reading g.definitions lets StringTpe, ObjectTpe and AnyTpe be resolved.
    new g.Run
    import g.definitions.{AnyTpe, ObjectTpe, StringTpe}

    // Fixing global to g.type ties the lattice's types to g, so g's types can be placed in its
    // effects.
    val example = new ExampleLattice { val global: g.type = g }
    import example.{ExampleEffect, ExampleReade, ExampleWritee}
    show("ExampleLattice", example)(ExampleEffect(List(new ExampleReade, ExampleWritee(List(StringTpe)))),
      ExampleEffect(List(ExampleWritee(List(ObjectTpe))), true), example.writeeClass)

    val myIO = new MyIOLattice { val global: g.type = g }
    import myIO.{MyIOEffect, MyIOInput, MyIOMyIo}
    show("MyIOLattice", myIO)(MyIOEffect(List(MyIOMyIo(List(StringTpe)), MyIOInput(List(StringTpe)))),
      MyIOEffect(List(MyIOMyIo(List(AnyTpe))), true), myIO.myIoClass)

    val simpleSE = new SimpleSEIOLattice { val global: g.type = g }
    import simpleSE.{SimpleSEIOEffect, SimpleSEIOSimpleSEOutput, SimpleSEIOSimpleSESubinput}
    show("SimpleSEIOLattice", simpleSE)(SimpleSEIOEffect(List(SimpleSEIOSimpleSEOutput(), SimpleSEIOSimpleSESubinput())),
      SimpleSEIOEffect(List(SimpleSEIOSimpleSESubinput()), true), simpleSE.simpleSESubinputClass)

    val simpleTP = new SimpleTPIOLattice { val global: g.type = g }
    import simpleTP.{SimpleTPIOEffect, SimpleTPIOSimpleTPInput, SimpleTPIOSimpleTPOutput}
    show("SimpleTPIOLattice", simpleTP)(SimpleTPIOEffect(List(SimpleTPIOSimpleTPOutput(), SimpleTPIOSimpleTPInput(List(StringTpe)))),
      SimpleTPIOEffect(List(SimpleTPIOSimpleTPInput(List(ObjectTpe))), true), simpleTP.simpleTPInputClass)
  }

  /**
   * Because a and b are typed lattice.Effect, they must come from the lattice passed in;
   * annotationClass is only printed, so Any fits each lattice's member.
   */
  def show(name: String, lattice: EffectLattice)(a: lattice.Effect, b: lattice.Effect, annotationClass: Any): Unit = {
    import lattice._
    println(name)
    println(s"  top: $top\n  bottom: $bottom\n  unknown: $unknown")
    println(s"  join($a, $b) = ${join(a, b)}")
    println(s"  meet($a, $b) = ${meet(a, b)}")
    println(s"  diff($a, $b) = ${diff(a, b)}")
    println(s"  $a <= $b: ${lte(a, b)}\n  $b <= $a: ${lte(b, a)}")
    println(s"  annotation class: $annotationClass")
    getStrictPrivilegesTree(top).foreach(tree => println(s"  tree of top: $tree"))
  }
}
