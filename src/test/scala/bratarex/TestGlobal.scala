package bratarex

import scala.reflect.internal.util.NoSourceFile
import scala.tools.nsc.{Global, Settings}

/**
 * The one compiler of the test run, made as a caller makes it, with the helpers that the tests share.
 */
object TestGlobal {
  val settings = new Settings
  settings.usejavacp.value = true
  // A source compiled here stops at the typer, so the types that the lattices compare stay unerased.
  settings.stopAfter.value = List("typer")
  val g = new Global(settings)
  new g.Run

  def tpe(name: String): g.Type = g.rootMirror.getClassByName(g.newTypeName(name)).tpe
  lazy val string = g.definitions.StringTpe
  lazy val obj = g.definitions.ObjectTpe
  lazy val any = g.definitions.AnyTpe
  lazy val nothing = g.definitions.NothingTpe
  lazy val throwable = g.definitions.ThrowableTpe
  lazy val ioException = tpe("java.io.IOException")
  lazy val effectType = tpe("scala.annotation.effects.Effect")

  /** Types a tree of getStrictPrivilegesTree as the typer of a compilation unit would. */
  def typed(tree: Global#Tree): g.Tree = {
    g.globalPhase = g.currentRun.typerPhase
    val typer = g.analyzer.newTyper(g.analyzer.rootContext(new g.CompilationUnit(NoSourceFile)))
    typer.typed(tree.asInstanceOf[g.Tree])
  }

  /** Each tree types without error to an effect annotation; gives the types' printed forms. */
  def typedAnnotations(trees: List[Global#Tree]): List[String] = trees.map { tree =>
    val t = typed(tree)
    assert(!g.reporter.hasErrors && t.tpe <:< effectType, s"$tree types to ${t.tpe}")
    t.tpe.toString
  }
}
