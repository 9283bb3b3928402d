package dev.ide.lsp.impl;

import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenModifiers;
import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenTypes;

import kotlin.collections.CollectionsKt;

import org.eclipse.lsp4j.CallHierarchyCapabilities;
import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.CodeActionCapabilities;
import org.eclipse.lsp4j.CodeActionKindCapabilities;
import org.eclipse.lsp4j.CodeActionLiteralSupportCapabilities;
import org.eclipse.lsp4j.CodeActionResolveSupportCapabilities;
import org.eclipse.lsp4j.CodeLensCapabilities;
import org.eclipse.lsp4j.CodeLensWorkspaceCapabilities;
import org.eclipse.lsp4j.ColorProviderCapabilities;
import org.eclipse.lsp4j.CompletionCapabilities;
import org.eclipse.lsp4j.CompletionItemCapabilities;
import org.eclipse.lsp4j.CompletionItemKindCapabilities;
import org.eclipse.lsp4j.CompletionItemResolveSupportCapabilities;
import org.eclipse.lsp4j.CompletionItemTag;
import org.eclipse.lsp4j.CompletionItemTagSupportCapabilities;
import org.eclipse.lsp4j.CompletionListCapabilities;
import org.eclipse.lsp4j.DefinitionCapabilities;
import org.eclipse.lsp4j.DiagnosticCapabilities;
import org.eclipse.lsp4j.DiagnosticWorkspaceCapabilities;
import org.eclipse.lsp4j.DiagnosticsTagSupport;
import org.eclipse.lsp4j.DidChangeWatchedFilesCapabilities;
import org.eclipse.lsp4j.DocumentHighlightCapabilities;
import org.eclipse.lsp4j.DocumentLinkCapabilities;
import org.eclipse.lsp4j.DocumentSymbolCapabilities;
import org.eclipse.lsp4j.ExecuteCommandCapabilities;
import org.eclipse.lsp4j.FileOperationsWorkspaceCapabilities;
import org.eclipse.lsp4j.FoldingRangeCapabilities;
import org.eclipse.lsp4j.FoldingRangeKindSupportCapabilities;
import org.eclipse.lsp4j.FoldingRangeSupportCapabilities;
import org.eclipse.lsp4j.FormattingCapabilities;
import org.eclipse.lsp4j.GeneralClientCapabilities;
import org.eclipse.lsp4j.HoverCapabilities;
import org.eclipse.lsp4j.ImplementationCapabilities;
import org.eclipse.lsp4j.InlayHintCapabilities;
import org.eclipse.lsp4j.InlayHintResolveSupportCapabilities;
import org.eclipse.lsp4j.InlayHintWorkspaceCapabilities;
import org.eclipse.lsp4j.LinkedEditingRangeCapabilities;
import org.eclipse.lsp4j.MarkdownCapabilities;
import org.eclipse.lsp4j.OnTypeFormattingCapabilities;
import org.eclipse.lsp4j.PrepareSupportDefaultBehavior;
import org.eclipse.lsp4j.PublishDiagnosticsCapabilities;
import org.eclipse.lsp4j.RangeFormattingCapabilities;
import org.eclipse.lsp4j.ReferencesCapabilities;
import org.eclipse.lsp4j.RegularExpressionsCapabilities;
import org.eclipse.lsp4j.RenameCapabilities;
import org.eclipse.lsp4j.SelectionRangeCapabilities;
import org.eclipse.lsp4j.SemanticTokensCapabilities;
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequests;
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequestsFull;
import org.eclipse.lsp4j.ShowDocumentCapabilities;
import org.eclipse.lsp4j.SignatureHelpCapabilities;
import org.eclipse.lsp4j.SignatureInformationCapabilities;
import org.eclipse.lsp4j.StaleRequestCapabilities;
import org.eclipse.lsp4j.SymbolCapabilities;
import org.eclipse.lsp4j.SymbolKindCapabilities;
import org.eclipse.lsp4j.SymbolTagSupportCapabilities;
import org.eclipse.lsp4j.SynchronizationCapabilities;
import org.eclipse.lsp4j.TextDocumentClientCapabilities;
import org.eclipse.lsp4j.TypeDefinitionCapabilities;
import org.eclipse.lsp4j.TypeHierarchyCapabilities;
import org.eclipse.lsp4j.WindowClientCapabilities;
import org.eclipse.lsp4j.WindowShowMessageRequestActionItemCapabilities;
import org.eclipse.lsp4j.WindowShowMessageRequestCapabilities;
import org.eclipse.lsp4j.WorkspaceClientCapabilities;
import org.eclipse.lsp4j.WorkspaceEditCapabilities;
import org.eclipse.lsp4j.WorkspaceSymbolResolveSupportCapabilities;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

public final class LspClientCapabilities {
  private static final String[] ENCODED_STRINGS;
  private static final String[] DECODED_STRINGS;

  // per-position masks used when unpacking the string table
  private static final int[] UNPACK_MASKS = {105, 8, 113, 87, 60, 114, 50};

  // start key of a string, selected by its first character
  private static final int[] DECODE_KEYS = {
      114, 84, 136, 227, 244, 177, 160, 85, 63, 25,
      245, 65, 76, 18, 240, 171, 158, 79, 73, 166,
      156, 197, 33, 91, 111, 106, 23, 135, 107, 47,
      206, 15, 225, 174, 71, 8, 31, 105, 249, 7,
      81, 82, 57, 0, 62, 186, 231, 178, 214, 12,
      223, 153, 24, 140, 255, 46, 121, 29, 124, 241,
      146, 123, 97, 126, 77, 199, 222, 35, 44, 149,
      202, 246, 139, 103, 30, 147, 102, 164, 28, 3,
      10, 26, 86, 200, 101, 204, 112, 4, 20, 6,
      194, 43, 22, 120, 201, 88, 51, 211, 195, 129,
      213, 181, 80, 11, 66, 179, 1, 228, 205, 40,
      130, 215, 13, 128, 37, 175, 198, 185, 90, 109,
      56, 100, 216, 48, 188, 189, 117, 64, 125, 72,
      42, 137, 53, 58, 59, 180, 170, 148, 168, 233,
      176, 169, 235, 34, 110, 38, 161, 119, 190, 122,
      243, 32, 113, 41, 152, 98, 61, 9, 254, 187,
      150, 141, 99, 75, 132, 182, 167, 52, 131, 203,
      142, 60, 184, 93, 116, 89, 162, 221, 133, 232,
      192, 252, 54, 236, 68, 67, 19, 39, 196, 219,
      210, 224, 83, 55, 165, 2, 155, 144, 108, 118,
      14, 151, 217, 163, 45, 94, 138, 253, 212, 247,
      159, 191, 157, 78, 209, 49, 16, 193, 239, 95,
      104, 143, 27, 115, 154, 230, 229, 207, 251, 238,
      17, 134, 248, 96, 74, 242, 208, 36, 220, 218,
      21, 87, 234, 69, 183, 70, 173, 226, 250, 127,
      237, 50, 5, 145, 92, 172
  };

  static {
    String[] strings = new String[58];
    int count = 0;
    String packed = "";
    int packedLength = ""
        .length();
    char chunkLength = '\u0004';
    int position = -1;
    int baseKey = 78;
    boolean secondPart = false;
    while (true) {
      position++;
      if (packed.isEmpty()) break;
      char[] chars = packed.substring(position, position + chunkLength).toCharArray();
      int index = 0;
      do {
        chars[index] = (char) (chars[index] ^ (baseKey ^ UNPACK_MASKS[index % 7]));
        index++;
      } while (index < chars.length);
      strings[count++] = new String(chars).intern();
      position += chunkLength;
      if (position < packedLength) {
        chunkLength = packed.charAt(position);
      } else if (!secondPart) {
        packed = "";
        packedLength = ""
            .length();
        chunkLength = '\r';
        position = -1;
        baseKey = 36;
        secondPart = true;
      } else {
        break;
      }
    }
    ENCODED_STRINGS = strings;
    DECODED_STRINGS = new String[58];
  }

  public static final ClientCapabilities createClientCapabilities() {
    var capabilities =
        new ClientCapabilities(
            LspClientCapabilities.createWorkspaceCapabilities(),
            LspClientCapabilities.createTextDocumentCapabilities(),
            LspClientCapabilities.createWindowCapabilities(),
            null);
    {
      var general = new GeneralClientCapabilities();
      {
        general.setPositionEncodings(CollectionsKt.listOf(new String[]{decodeString(-15374, -16699), decodeString(-15424, -30011), decodeString(-15407, 17641)}));
      }
      {
        general.setRegularExpressions(new RegularExpressionsCapabilities(decodeString(-15411, -18665), decodeString(-15409, -32567)));
      }
      {
        general.setStaleRequestSupport(new StaleRequestCapabilities(true, CollectionsKt.emptyList()));
      }
      {
        var markdown = new MarkdownCapabilities(decodeString(-15372, 24038), decodeString(-15381, -16922));
        markdown.setAllowedTags(CollectionsKt.listOf(new String[]{decodeString(-15368, -24294), decodeString(-15385, 20895), decodeString(-15402, 8260), decodeString(-15399, -15478), decodeString(-15387, 21018), decodeString(-15375, -17041), decodeString(-15412, -12127), decodeString(-15415, 13666), decodeString(-15373, 11486), decodeString(-15386, -5380), decodeString(-15371, -2530), decodeString(-15389, -19365), decodeString(-15376, 11686), decodeString(-15400, -19666), decodeString(-15390, -27548), "", decodeString(-15394, -23900), decodeString(-15364, 25276), decodeString(-15393, 19788), decodeString(-15388, 8565), "", decodeString(-15404, 19130), decodeString(-15366, 4635), decodeString(-15418, -19107), decodeString(-15420, 22146)}));
        general.setMarkdown(markdown);
      }
      capabilities.setGeneral(general);
    }
    return capabilities;
  }

  private static final WorkspaceClientCapabilities createWorkspaceCapabilities() {
    var workspace = new WorkspaceClientCapabilities();
    {
      workspace.setApplyEdit(true);
    }
    {
      var codeLens = new CodeLensWorkspaceCapabilities();
      {
        codeLens.setRefreshSupport(true);
      }
      workspace.setCodeLens(codeLens);
    }
    {
      workspace.setConfiguration(true);
    }
    {
      var diagnostics = new DiagnosticWorkspaceCapabilities();
      {
        diagnostics.setRefreshSupport(true);
      }
      workspace.setDiagnostics(diagnostics);
    }
    {
      var watchedFiles = new DidChangeWatchedFilesCapabilities();
      {
        watchedFiles.setDynamicRegistration(true);
        watchedFiles.setRelativePatternSupport(true);
      }
      workspace.setDidChangeWatchedFiles(watchedFiles);
    }
    {
      var executeCommand = new ExecuteCommandCapabilities();
      {
        executeCommand.setDynamicRegistration(true);
      }
      workspace.setExecuteCommand(executeCommand);
    }
    {
      var fileOperations = new FileOperationsWorkspaceCapabilities();
      {
        fileOperations.setWillCreate(true);
      }
      {
        fileOperations.setWillDelete(true);
      }
      {
        fileOperations.setWillRename(true);
      }
      {
        fileOperations.setDidCreate(true);
      }
      {
        fileOperations.setDidDelete(true);
      }
      {
        fileOperations.setDidRename(true);
      }
      workspace.setFileOperations(fileOperations);
    }
    {
      var inlayHint = new InlayHintWorkspaceCapabilities();
      {
        inlayHint.setRefreshSupport(true);
      }
      workspace.setInlayHint(inlayHint);
    }
    {
      var symbol = new SymbolCapabilities();
      {
        symbol.setDynamicRegistration(true);
      }
      {
        symbol.setSymbolKind(new SymbolKindCapabilities(CapabilityValueSets.SYMBOL_KINDS));
      }
      {
        symbol.setResolveSupport(new WorkspaceSymbolResolveSupportCapabilities(CollectionsKt.listOf(decodeString(-15398, -11541))));
      }
      workspace.setSymbol(symbol);
    }
    {
      var workspaceEdit = new WorkspaceEditCapabilities();
      {
        workspaceEdit.setDocumentChanges(true);
      }
      {
        workspaceEdit.setNormalizesLineEndings(true);
      }
      {
        workspaceEdit.setResourceOperations(CollectionsKt.listOf(new String[]{decodeString(-15363, 22599), decodeString(-15422, -7067), decodeString(-15397, 4145)}));
      }
      {
        workspaceEdit.setFailureHandling(decodeString(-15413, -11641));
      }
      {
        workspaceEdit.setChangeAnnotationSupport(null);
      }
      workspace.setWorkspaceEdit(workspaceEdit);
    }
    {
      workspace.setWorkspaceFolders(true);
    }
    return workspace;
  }

  private static final TextDocumentClientCapabilities createTextDocumentCapabilities() {
    var textDocument = new TextDocumentClientCapabilities();
    {
      var codeAction = new CodeActionCapabilities();
      {
        codeAction.setDynamicRegistration(true);
      }
      {
        codeAction.setResolveSupport(new CodeActionResolveSupportCapabilities(CollectionsKt.listOf(decodeString(-15406, -19688))));
      }
      {
        codeAction.setDataSupport(true);
      }
      {
        codeAction.setIsPreferredSupport(true);
      }
      {
        codeAction.setDisabledSupport(true);
      }
      {
        codeAction.setHonorsChangeAnnotations(true);
      }
      {
        var codeActionLiteralSupport = new CodeActionLiteralSupportCapabilities();
        {
          var codeActionKind = new CodeActionKindCapabilities();
          {
            codeActionKind.setValueSet(CollectionsKt.listOf(new String[]{"", decodeString(-15403, 19033), decodeString(-15369, -23405), decodeString(-15405, 25473), decodeString(-15362, 21095), decodeString(-15392, -51), decodeString(-15365, 30299), decodeString(-15414, 12319), decodeString(-15401, 31365)}));
          }
          codeActionLiteralSupport.setCodeActionKind(codeActionKind);
        }
        codeAction.setCodeActionLiteralSupport(codeActionLiteralSupport);
      }
      textDocument.setCodeAction(codeAction);
    }
    {
      var codeLens = new CodeLensCapabilities();
      {
        codeLens.setDynamicRegistration(true);
      }
      textDocument.setCodeLens(codeLens);
    }
    {
      var completion = new CompletionCapabilities();
      {
        completion.setDynamicRegistration(true);
      }
      {
        var completionItem = new CompletionItemCapabilities();
        {
          completion.setCompletionList(new CompletionListCapabilities(CollectionsKt.listOf(new String[]{decodeString(-15423, 21672), decodeString(-15419, -17871)})));
        }
        {
          completionItem.setCommitCharactersSupport(false);
        }
        {
          completion.setCompletionItemKind(new CompletionItemKindCapabilities(CapabilityValueSets.COMPLETION_ITEM_KINDS));
        }
        {
          completion.setContextSupport(true);
        }
        {
          completionItem.setDeprecatedSupport(true);
        }
        {
          completionItem.setDocumentationFormat(CollectionsKt.listOf(new String[]{decodeString(-15410, 6275), decodeString(-15417, 31349)}));
        }
        {
          completionItem.setInsertReplaceSupport(true);
        }
        {
          completionItem.setLabelDetailsSupport(true);
        }
        {
          completionItem.setPreselectSupport(false);
        }
        {
          completionItem.setResolveSupport(new CompletionItemResolveSupportCapabilities(CollectionsKt.listOf(decodeString(-15382, 10716))));
        }
        {
          completionItem.setSnippetSupport(true);
        }
        {
          completionItem.setTagSupport(new CompletionItemTagSupportCapabilities(CollectionsKt.listOf(CompletionItemTag.Deprecated)));
        }
        completion.setCompletionItem(completionItem);
      }
      textDocument.setCompletion(completion);
    }
    {
      var colorProvider = new ColorProviderCapabilities();
      {
        colorProvider.setDynamicRegistration(true);
      }
      textDocument.setColorProvider(colorProvider);
    }
    {
      var definition = new DefinitionCapabilities();
      {
        definition.setDynamicRegistration(true);
      }
      {
        definition.setLinkSupport(true);
      }
      textDocument.setDefinition(definition);
    }
    {
      var documentHighlight = new DocumentHighlightCapabilities();
      {
        documentHighlight.setDynamicRegistration(true);
      }
      textDocument.setDocumentHighlight(documentHighlight);
    }
    {
      var documentLink = new DocumentLinkCapabilities();
      {
        documentLink.setDynamicRegistration(true);
      }
      {
        documentLink.setTooltipSupport(true);
      }
      textDocument.setDocumentLink(documentLink);
    }
    {
      var documentSymbol = new DocumentSymbolCapabilities();
      {
        documentSymbol.setDynamicRegistration(true);
      }
      {
        documentSymbol.setHierarchicalDocumentSymbolSupport(true);
      }
      {
        documentSymbol.setSymbolKind(new SymbolKindCapabilities(CapabilityValueSets.SYMBOL_KINDS));
      }
      {
        documentSymbol.setLabelSupport(true);
      }
      {
        documentSymbol.setTagSupport(new SymbolTagSupportCapabilities(CapabilityValueSets.SYMBOL_TAGS));
      }
      textDocument.setDocumentSymbol(documentSymbol);
    }
    {
      var foldingRange = new FoldingRangeCapabilities();
      {
        foldingRange.setDynamicRegistration(true);
      }
      {
        foldingRange.setLineFoldingOnly(false);
      }
      {
        var foldingRangeKind = new FoldingRangeKindSupportCapabilities();
        {
          foldingRangeKind.setValueSet(CollectionsKt.listOf(new String[]{decodeString(-15408, 2695), decodeString(-15370, 9699), decodeString(-15391, 8468)}));
        }
        foldingRange.setFoldingRangeKind(foldingRangeKind);
      }
      {
        var foldingRangeSupport = new FoldingRangeSupportCapabilities();
        {
          foldingRangeSupport.setCollapsedText(true);
        }
        foldingRange.setFoldingRange(foldingRangeSupport);
      }
      textDocument.setFoldingRange(foldingRange);
    }
    {
      var formatting = new FormattingCapabilities();
      {
        formatting.setDynamicRegistration(true);
      }
      textDocument.setFormatting(formatting);
    }
    {
      var implementation = new ImplementationCapabilities();
      {
        implementation.setDynamicRegistration(true);
      }
      {
        implementation.setLinkSupport(true);
      }
      textDocument.setImplementation(implementation);
    }
    {
      var linkedEditingRange = new LinkedEditingRangeCapabilities();
      {
        linkedEditingRange.setDynamicRegistration(true);
      }
      textDocument.setLinkedEditingRange(linkedEditingRange);
    }
    {
      var rangeFormatting = new RangeFormattingCapabilities();
      {
        rangeFormatting.setDynamicRegistration(true);
      }
      textDocument.setRangeFormatting(rangeFormatting);
    }
    {
      var onTypeFormatting = new OnTypeFormattingCapabilities();
      {
        onTypeFormatting.setDynamicRegistration(false);
      }
      textDocument.setOnTypeFormatting(onTypeFormatting);
    }
    {
      var hover = new HoverCapabilities();
      {
        hover.setDynamicRegistration(true);
      }
      {
        hover.setContentFormat(CollectionsKt.listOf(new String[]{decodeString(-15416, 19462), decodeString(-15361, 25522)}));
      }
      textDocument.setHover(hover);
    }
    {
      var inlayHint = new InlayHintCapabilities();
      {
        inlayHint.setDynamicRegistration(true);
      }
      {
        inlayHint.setResolveSupport(new InlayHintResolveSupportCapabilities(CollectionsKt.listOf(new String[]{decodeString(-15421, -16282), decodeString(-15395, -19279), decodeString(-15367, -17246)})));
      }
      textDocument.setInlayHint(inlayHint);
    }
    {
      var selectionRange = new SelectionRangeCapabilities();
      {
        selectionRange.setDynamicRegistration(true);
      }
      textDocument.setSelectionRange(selectionRange);
    }
    {
      var references = new ReferencesCapabilities();
      {
        references.setDynamicRegistration(true);
      }
      textDocument.setReferences(references);
    }
    {
      var signatureHelp = new SignatureHelpCapabilities();
      {
        signatureHelp.setDynamicRegistration(true);
      }
      {
        signatureHelp.setContextSupport(true);
      }
      {
        var signatureInformation = new SignatureInformationCapabilities();
        {
          signatureInformation.setActiveParameterSupport(true);
        }
        {
          signatureInformation.setDocumentationFormat(CollectionsKt.listOf(new String[]{decodeString(-15361, 25522), decodeString(-15416, 19462)}));
        }
        signatureHelp.setSignatureInformation(signatureInformation);
      }
      textDocument.setSignatureHelp(signatureHelp);
    }
    {
      var synchronization = new SynchronizationCapabilities();
      {
        synchronization.setDynamicRegistration(true);
      }
      {
        synchronization.setWillSave(true);
      }
      {
        synchronization.setDidSave(true);
      }
      textDocument.setSynchronization(synchronization);
    }
    {
      var typeDefinition = new TypeDefinitionCapabilities();
      {
        typeDefinition.setDynamicRegistration(true);
      }
      {
        typeDefinition.setLinkSupport(true);
      }
      textDocument.setTypeDefinition(typeDefinition);
    }
    {
      var diagnostic = new DiagnosticCapabilities();
      {
        diagnostic.setDynamicRegistration(true);
      }
      {
        diagnostic.setRelatedDocumentSupport(true);
      }
      textDocument.setDiagnostic(diagnostic);
    }
    {
      var publishDiagnostics = new PublishDiagnosticsCapabilities();
      {
        publishDiagnostics.setCodeDescriptionSupport(true);
      }
      {
        publishDiagnostics.setDataSupport(true);
      }
      {
        publishDiagnostics.setRelatedInformation(true);
      }
      {
        publishDiagnostics.setTagSupport(Either.forRight(new DiagnosticsTagSupport(CapabilityValueSets.DIAGNOSTIC_TAGS)));
      }
      {
        publishDiagnostics.setVersionSupport(true);
      }
      textDocument.setPublishDiagnostics(publishDiagnostics);
    }
    {
      var typeHierarchy = new TypeHierarchyCapabilities();
      {
        typeHierarchy.setDynamicRegistration(true);
      }
      textDocument.setTypeHierarchy(typeHierarchy);
    }
    {
      var callHierarchy = new CallHierarchyCapabilities();
      {
        callHierarchy.setDynamicRegistration(true);
      }
      textDocument.setCallHierarchy(callHierarchy);
    }
    {
      var rename = new RenameCapabilities();
      {
        rename.setDynamicRegistration(true);
      }
      {
        rename.setPrepareSupport(true);
      }
      {
        rename.setPrepareSupportDefaultBehavior(PrepareSupportDefaultBehavior.Identifier);
      }
      {
        rename.setHonorsChangeAnnotations(true);
      }
      textDocument.setRename(rename);
    }
    {
      var linkedEditingRange = new LinkedEditingRangeCapabilities();
      {
        linkedEditingRange.setDynamicRegistration(true);
      }
      textDocument.setLinkedEditingRange(linkedEditingRange);
    }
    {
      var semanticTokens = new SemanticTokensCapabilities();
      {
        semanticTokens.setDynamicRegistration(true);
      }
      {
        var requests = new SemanticTokensClientCapabilitiesRequests();
        {
          var full = new SemanticTokensClientCapabilitiesRequestsFull();
          {
            full.setDelta(true);
          }
          requests.setFull(Either.forRight(full));
        }
        {
          requests.setRange(Either.forLeft(false));
        }
        semanticTokens.setRequests(requests);
      }
      {
        semanticTokens.setTokenTypes(SemanticTokenTypes.registeredNames());
      }
      {
        semanticTokens.setTokenModifiers(SemanticTokenModifiers.registeredNames());
      }
      {
        semanticTokens.setFormats(CollectionsKt.listOf(decodeString(-15396, -26990)));
      }
      {
        semanticTokens.setOverlappingTokenSupport(true);
      }
      {
        semanticTokens.setMultilineTokenSupport(true);
      }
      {
        semanticTokens.setServerCancelSupport(true);
      }
      {
        semanticTokens.setAugmentsSyntaxTokens(true);
      }
      textDocument.setSemanticTokens(semanticTokens);
    }
    return textDocument;
  }

  private static final WindowClientCapabilities createWindowCapabilities() {
    var window = new WindowClientCapabilities();
    {
      window.setWorkDoneProgress(true);
    }
    {
      var showDocument = new ShowDocumentCapabilities();
      {
        showDocument.setSupport(true);
      }
      window.setShowDocument(showDocument);
    }
    {
      var showMessage = new WindowShowMessageRequestCapabilities();
      {
        var messageActionItem = new WindowShowMessageRequestActionItemCapabilities();
        {
          messageActionItem.setAdditionalPropertiesSupport(true);
        }
        showMessage.setMessageActionItem(messageActionItem);
      }
      window.setShowMessage(showMessage);
    }
    return window;
  }

  // Decodes an entry of the string table once and caches the result.
  private static String decodeString(int id, int key) {
    int index = (id ^ 0xffffc3d2) & 0xffff;
    if (ENCODED_STRINGS[index] == null) return "";
    if (DECODED_STRINGS[index] == null) {
      char[] chars = ENCODED_STRINGS[index].toCharArray();
      int base = DECODE_KEYS[chars[0] & 0xff];
      int evenKey = (key & 0xff) - base;
      if (evenKey < 0) {
        evenKey += 256;
      }
      int oddKey = ((key & 0xffff) >>> 8) - base;
      if (oddKey < 0) {
        oddKey += 256;
      }
      for (int i = 0; i < chars.length; i++) {
        if (i % 2 == 0) {
          chars[i] = (char) (chars[i] ^ evenKey);
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
        } else {
          chars[i] = (char) (chars[i] ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
        }
      }
      DECODED_STRINGS[index] = new String(chars).intern();
    }
    return DECODED_STRINGS[index];
  }
}
